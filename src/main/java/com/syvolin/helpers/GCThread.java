/*
 * Keeps one registered daemon thread that asks the runtime for garbage collection and then waits
 * time via Misc.sleep, 5000 by default, until stopGCThread clears its running flag under the
 * shared lock.
 */
package com.syvolin.helpers;

public class GCThread extends Thread {

	private static final Object lock = new Object();
	private static GCThread inst;

	public static void startGCThread() {
		startGCThread(5000l);
	}
	public static void startGCThread(long time) {
		synchronized(lock) {
			// A start while a thread is registered is ignored, even with a different time.
			if(inst == null) {
				inst = new GCThread(time);
			}
		}
	}

	public static void stopGCThread() {
		synchronized(lock) {
			if(inst != null) {
				inst.running = false;
				inst = null;
			}
		}
	}

	private long time;
	private boolean running;

	private GCThread(long time) {
		this.time = time;
		running = true;
		setName("GC Thread");
		setDaemon(true);
		start();
	}

	@Override
	public void run() {
		while(true) {
			synchronized(lock) {
				if(!running) {
					break;
				}
			}
			Runtime.getRuntime().gc();
			Misc.sleep(time);
		}
	}

}
