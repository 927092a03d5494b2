/*
 * Calls a Runnable on a named worker thread about tps times per second. start makes a worker only
 * when none is registered and runner is non-null, and stop clears the flag the worker checks under
 * the lock before each call.
 */
package com.syvolin.helpers;

public class Ticker {

	private final Runnable runner;
	private final String name;
	private final long tps;
	private Worker lastWorker;
	private final Object lock = new Object();

	public Ticker(String name, long tps, Runnable runner) {
		this.name = name;
		this.tps = tps;
		this.runner = runner;
	}

	/**
	 * @param compensate - true = make sure to run all ticks, false = just tick, ticks may get very late
	 */
	public void start(boolean compensate) {
		synchronized(lock) {
			if(lastWorker == null && runner != null) {
				lastWorker = new Worker(compensate);
			}
		}
	}

	public void stop() {
		synchronized(lock) {
			if(lastWorker != null) {
				lastWorker.running = false;
				lastWorker = null;
			}
		}
	}

	private class Worker extends Thread {

		private boolean running;
		private final boolean compensate;

		public Worker(boolean compensate) {
			running = true;
			this.compensate = compensate;
			setName(name == null ? "Ticker" : name);
			start();
		}

		@Override
		public void run() {
			// Period in nanoseconds; tps 20 gives 50000000.
			final long shouldTime = 1000000000l/tps; // ns
			if(compensate) {
				long startTime = System.nanoTime();
				long ticks = 0;
				long lastTime = shouldTime;
				while(true) {
					ticks++;
					synchronized(lock) {
						if(!running) {
							break;
						}
					}
					runner.run();
					// The due time for this tick count minus the elapsed time, averaged with the
					// last result. When the worker is behind schedule it is not positive, and the
					// next tick runs at once.
					long sleepTime = (ticks*shouldTime-(System.nanoTime()-startTime)+lastTime)/2;
					lastTime = sleepTime; // average of the two calculations
					sleepTime /= 1000000;
					if(sleepTime > 0) {
						Misc.sleep(sleepTime);
					}
				}
			} else {
				long startTime = System.nanoTime();
				while(true) {
					synchronized(lock) {
						if(!running) {
							break;
						}
					}
					runner.run();
					// Waits only for the rest of one period, measured since the previous sleep
					// ended, so lateness is never made up.
					long sleepTime = Math.round((shouldTime-(System.nanoTime()-startTime))/1000000d);
					if(sleepTime > 0) {
						Misc.sleep(sleepTime);
					}
					startTime = System.nanoTime();
				}
			}
		}

	}

}
