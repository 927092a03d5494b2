/*
 * Keeps an audio resource's bytes and opens a new Clip on a daemon thread for each play, so sounds
 * can overlap. Each clip closes itself when it stops and then runs the registered listeners.
 * destroy only sets a flag: later play calls return at once, while threads already started keep
 * playing.
 */
package com.syvolin.helpers.audio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

public class SmallSound
{
	private Object lock = new Object();
	private byte[] data;
	private List<Runnable> closeListeners;
	private boolean destroyed = false;
	
	/**
	 * The path is resolved through SmallLoop's class, which is in this same package. Any failure
	 * is printed and gives null.
	 */
	public static SmallSound load(String path)
	{
		try
		{
			InputStream in = SmallLoop.class.getResourceAsStream(path);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataInputStream dis = new DataInputStream(in);
			byte[] buffer = new byte[1024];
			int read = 0;
			while ((read = dis.read(buffer)) >= 0)
				baos.write(buffer, 0, read);
			dis.close();
			byte[] audio = baos.toByteArray();
			return new SmallSound(audio);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}

	private SmallSound(byte[] data)
	{
		closeListeners = new ArrayList<Runnable>();
		this.data = data;
	}
	public void addListener(Runnable r)
	{
		synchronized(lock)
		{
			closeListeners.add(r);
		}
	}
	public boolean isDestroyed()
	{
		synchronized(lock)
		{
			return destroyed;
		}
	}
	public void destroy()
	{
		synchronized(lock)
		{
			this.destroyed = true;
		}
	}
	@Override
	public void finalize()
		throws Throwable
	{
		super.finalize();
		destroy();
	}
	public void play()
	{
		play(1f, 0f);
	}
	/**
	 * Volume is clamped to 0..1 and balance to -1..1. A volume of 0 starts no thread at all.
	 */
	public void play(float volume, float balance)
	{
		if (isDestroyed())
			return;
		if (volume < 0f)
			volume = 0f;
		else if (volume > 1f)
			volume = 1f;
		if(balance < -1f)
			balance = -1f;
		else if(balance > 1f)
			balance = 1f;
		if (volume > 0f)
			new PlayerThread(volume, balance);
	}
	private class PlayerThread extends Thread
	{
		private float volume;
		private float balance;
		/**
		 * Starts itself in its constructor. As a daemon thread, it does not keep the JVM running.
		 */
		public PlayerThread(float volume, float balance)
		{
			this.volume = volume;
			this.balance = balance;
			setName("PlayerThread");
			setDaemon(true);
			start();
		}
		@Override
		public void run()
		{
			// Holding lock while opening makes PlayerThreads open their clips one at a time, and
			// it holds off addListener meanwhile.
			synchronized(lock)
			{
				try
				{
					Clip clip = AudioSystem.getClip();
					clip.open(AudioSystem.getAudioInputStream(new ByteArrayInputStream(data)));
					clip.addLineListener(new LineListener()
					{
						@Override
						public void update(LineEvent e)
						{
							// Closing on STOP frees the line each play opened. Listeners then run
							// under lock.
							if (e.getType() == LineEvent.Type.STOP)
							{
								try
								{
									clip.close();
								}
								catch (Exception e1) {}
								synchronized(lock)
								{
									for (int i = 0; i < closeListeners.size(); i++)
										closeListeners.get(i).run();
								}
							}
						}
					});
					// Controls are touched only when a value differs from the defaults. Volume 0.5
					// gives about -6.02 dB, raised to the control minimum if it falls below.
					if ((volume != 1f) || (balance != 0f))
					{
						try
						{
							FloatControl gainControl = (FloatControl)clip.getControl(FloatControl.Type.MASTER_GAIN);  
							float dB = (float)(Math.log(volume)/Math.log(10.0)*20.0);
							gainControl.setValue(Math.max(dB, gainControl.getMinimum()));
							// Balance is set only for formats with other than one channel.
							if (clip.getFormat().getChannels() != 1)
							{
								FloatControl balanceControl = (FloatControl)clip.getControl(FloatControl.Type.BALANCE);
								balanceControl.setValue(balance);
							}
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
					clip.start();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}
}
