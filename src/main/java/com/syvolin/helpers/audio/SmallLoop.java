/*
 * Loops one Clip loaded from a classpath resource. Volume, balance and mute are stored in fields
 * and pushed to the clip's controls by the check methods, all under lock. Every registered
 * listener runs on each STOP event. destroy closes the clip and nulls it, after which the
 * controls, start and stop do nothing.
 */
package com.syvolin.helpers.audio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

public class SmallLoop
{
	private Object lock = new Object();
	private Clip clip;
	private List<Runnable> closeListeners;
	private float balance = 0;
	private float volume = 1;
	private boolean muted = false;
	
	/**
	 * Reads the resource fully into memory and opens a clip over the bytes. Any failure, including
	 * a missing resource, is printed and gives null.
	 */
	public static SmallLoop load(String path)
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
			Clip clip = AudioSystem.getClip();
			clip.open(AudioSystem.getAudioInputStream(new ByteArrayInputStream(audio)));
			return new SmallLoop(clip);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}

	private SmallLoop(Clip clip)
	{
		closeListeners = new ArrayList<Runnable>();
		this.clip = clip;
		clip.addLineListener(new LineListener()
		{
			@Override
			public void update(LineEvent e)
			{
				// STOP events come from stop(), destroy() and the line itself. Listeners run under
				// lock, so addListener waits while they run.
				if (e.getType() == LineEvent.Type.STOP)
				{
					synchronized(lock)
					{
						for (int i = 0; i < closeListeners.size(); i++)
							closeListeners.get(i).run();
					}
				}
			}
		});
		// Applies the field defaults to the new clip: unmuted, volume 1 (0 dB) and centered
		// balance.
		checkMuted();
		checkVolume();
		checkBalance();
	}
	public void addListener(Runnable r)
	{
		synchronized(lock)
		{
			closeListeners.add(r);
		}
	}
	/**
	 * Clamps the value to 0..1 before it is converted to decibels.
	 */
	public void setVolume(float volume)
	{
		if (volume < 0f)
			volume = 0f;
		else if (volume > 1f)
			volume = 1f;
		this.volume = volume;
		checkVolume();
	}
	public void setMuted(boolean muted)
	{
		this.muted = muted;
		checkMuted();
	}
	public void setBalance(float balance)
	{
		if(balance < -1f)
			balance = -1f;
		else if(balance > 1f)
			balance = 1f;
		this.balance = balance;
		checkBalance();
	}
	private void checkBalance()
	{
		synchronized(lock)
		{
			if (clip == null)
				return;
			try
			{
				// A clip without a BALANCE control throws here. The exception is caught and
				// printed, and the balance is left unapplied.
				FloatControl gainControl = (FloatControl)clip.getControl(FloatControl.Type.BALANCE);
				gainControl.setValue(balance);
				BooleanControl muteControl = (BooleanControl)clip.getControl(BooleanControl.Type.MUTE);
				// When not muted, the mute control is set on and then off after the change. When
				// muted, it is left as it is.
				if (!muted)
				{
					muteControl.setValue(true);
					muteControl.setValue(false);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	private void checkVolume()
	{
		synchronized(lock)
		{
			if (clip == null)
				return;
			try
			{
				FloatControl gainControl = (FloatControl)clip.getControl(FloatControl.Type.MASTER_GAIN);
				// Linear volume to decibels: 1 gives 0 dB and 0.5 about -6.02 dB. Volume 0 gives
				// negative infinity, which is raised to the gain minimum.
				float dB = (float)(Math.log(volume) / Math.log(10.0) * 20.0);
				gainControl.setValue(Math.max(dB, gainControl.getMinimum()));
				BooleanControl muteControl = (BooleanControl)clip.getControl(BooleanControl.Type.MUTE);
				if (!muted)
				{
					muteControl.setValue(true);
					muteControl.setValue(false);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	private void checkMuted()
	{
		synchronized(lock)
		{
			if (clip == null)
				return;
			try
			{
				BooleanControl muteControl = (BooleanControl)clip.getControl(BooleanControl.Type.MUTE);
				muteControl.setValue(muted);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	public void start()
	{
		synchronized(lock)
		{
			if (clip != null)
				clip.loop(Clip.LOOP_CONTINUOUSLY);
		}
	}
	public void stop()
	{
		synchronized(lock)
		{
			if (clip != null)
				clip.stop();
		}
	}
	/**
	 * Nulling clip after closing makes every later call return early at its null check.
	 */
	public void destroy()
	{
		synchronized(lock)
		{
			if (clip != null)
			{
				clip.stop(); // just to make sure..
				clip.flush();
				clip.close();
				clip = null;
			}
		}
	}
}
