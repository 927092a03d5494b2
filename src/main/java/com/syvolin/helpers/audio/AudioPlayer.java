/*
 * Loads a sound file's bytes once and plays them through reusable Clip instances. Clips opens
 * several clips over one buffer and rotates through them, so repeated plays can overlap, and it
 * can open one extra clip for looping. Playlist opens its own clip for each Clips buffer added and
 * queues them, in order or shuffled. It chains playback by starting a SwitchThread per clip that
 * waits for the clip's length and then calls next(). lockList guards the clip lists and the id
 * counter, and lockType guards the play order type.
 */
package com.syvolin.helpers.audio;

import com.syvolin.helpers.Misc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Loads sounds into reusable clips and plays them, optionally through threaded playlists
 *
 */
public class AudioPlayer
{
	/**
	 * Holds count independently opened clips over one byte buffer plus an optional loopClip, so a
	 * loop never ties up the instances used for one-shot plays.
	 */
	public static class Clips
	{
		public Clip[] clips;
		public Clip loopClip;
		private byte[] buffer;
		private int index;
		private int count;
		/**
		 * A null buffer returns at once and leaves clips and loopClip null, so play, playLoop and
		 * isLooping then do nothing.
		 */
		public Clips(byte[] buffer, int count, boolean hasLoop)
			throws LineUnavailableException, IOException, UnsupportedAudioFileException
		{
			if (buffer == null)
				return;
			this.buffer = buffer;
			clips = new Clip[count];
			this.count = count;
			for (int i = 0; i < count; i++)
			{
				clips[i] = AudioSystem.getClip();
				// Each clip gets its own ByteArrayInputStream, because opening a clip reads the
				// stream it is given.
				clips[i].open(AudioSystem.getAudioInputStream(new ByteArrayInputStream(buffer)));
			}
			if (hasLoop)
			{
				loopClip = AudioSystem.getClip();
				loopClip.open(AudioSystem.getAudioInputStream(new ByteArrayInputStream(buffer)));
			}
		}
		public byte[] getBuffer()
		{
			return buffer;
		}
		/**
		 * Stops and rewinds the clip at index before starting it, so an instance that is still
		 * sounding restarts from frame 0 instead of being skipped.
		 */
		private void play2()
		{
			if (clips == null)
				return;
			synchronized(clips[index])
			{
				clips[index].stop();
				if (clips[index].isRunning())
					System.out.println("lol!");
				clips[index].setFramePosition(0);
				clips[index].start();
			}
		}
		/**
		 * Cycles index round-robin: with count 3 it runs 0, 1, 2, 0.
		 */
		private void toNext()
		{
			index++;
			if (index >= count)
				index = 0;
		}
		public boolean isLooping()
		{
			if (loopClip != null)
				return loopClip.isActive();
			return false;
		}
		public void stopLoop()
		{
			if (loopClip == null)
				return;
			loopClip.stop();
			loopClip.setFramePosition(0);
		}
		/**
		 * The index advances after playing, so it always points at the next instance and the clip
		 * just started is the one before it.
		 */
		public void play()
		{
			play2();
			toNext();
		}
		public void playLoop()
		{
			playLoop(Clip.LOOP_CONTINUOUSLY);
		}
		public void playLoop(int times)
		{
			if (loopClip != null)
				loopClip.loop(times);
		}
		/**
		 * Stops the most recently played instance: with count 3 and index back at 0, (0 + 3 - 1) %
		 * 3 = 2. Adding count keeps the left operand from going negative when index is 0.
		 */
		public void stop()
		{
			clips[(index + count - 1) % count].stop();
		}
	}
	
	/**
	 * Joined to file names by plain concatenation, so a directory set here needs its trailing
	 * separator.
	 */
	private static String soundDir = "/";
	public static void setSoundDir(String dir)
	{
		soundDir = dir;
	}
	
	public static void init()
	{
	}
	
	/**
	 * Reads the whole file into memory in 1024-byte chunks and builds a Clips from the bytes,
	 * passing useWhenBusy as hasLoop. Any exception (unreadable file, unsupported format, no free
	 * line) is reported on stdout and gives null.
	 */
	public static Clips load(String file, int instances, boolean useWhenBusy)
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataInputStream dis = new DataInputStream(Misc.getFileAsInputStream(soundDir + file));
			byte[] buffer = new byte[1024];
			int read = 0;
			while ((read = dis.read(buffer)) >= 0)
				baos.write(buffer, 0, read);
			dis.close();
			byte[] data = baos.toByteArray();
			System.out.println("Sound '" + soundDir + file + "' succesfully loaded.");
			return new Clips(data, instances, useWhenBusy);
		}
		catch (Exception ex)
		{
			System.out.println("Sound '" + soundDir + file + "' could not be loaded.");
		}
		return null;
	}
	
	/**
	 * clips is the master list and playlist is the queue for the current pass, whose head is the
	 * clip now playing.
	 */
	public static class Playlist
	{
		public static final int DEFAULT = 0;
		public static final int RANDOM  = 1;
		
		private List<Clip> clips, playlist;
		private Object lockList = new Object();
		private Object lockType = new Object();
		/**
		 * id is raised on each clip start, and each SwitchThread keeps the value it saw so a timer
		 * left over from an earlier clip does nothing.
		 */
		private int id = 0,
					type = DEFAULT;
		private boolean played = false,
						repeat = false,
						running = false;
		
		public Playlist()
		{
			clips    = new ArrayList<Clip>();
			playlist = new ArrayList<Clip>();
		}
		
		public void setType(int type)
		{
			synchronized(lockType)
			{
				this.type = type;
			}
		}
		
		/** @param repeat will this playlist be played continuously */
		public void setRepeat(boolean repeat)
		{
			this.repeat = repeat;
		}
		/** 
		 * Adds a sound to the playlist
		 * 
		 * @param newclip the sound to add
		 */
		public void addClip(Clips newclip)
		{
			// Opens a new Clip from the buffer instead of sharing the Clips instances, so list
			// playback and Clips.play don't rewind each other. If opening fails, the error is
			// printed and the sound is left out.
			if (newclip == null)
				return;
			synchronized(lockList)
			{
				try
				{
					Clip clip = AudioSystem.getClip();
					clip.open(AudioSystem.getAudioInputStream(new ByteArrayInputStream(newclip.getBuffer())));
					clips.add(clip);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
		
		/**
		 * Starts the playlist
		 */
		public void play()
		{
			// The running flag stops a second play() from starting a second timer chain.
			if (running)
				return;
			running = true;
			next();
		}
		/**
		 * Restarts playlist at the beginning
		 */
		public void restart()
		{
			// Holding lockList across all four steps keeps a SwitchThread from advancing in
			// between. Clearing playlist and played makes next() refill from the full list. The
			// nested lockList entries in stop and stopClip succeed because monitors are reentrant.
			synchronized(lockList)
			{
				stop();
				playlist.clear();
				played = false;
				play();
			}
		}
		/**
		 * Stops playlist and currently playing clip
		 */
		public void stop()
		{
			if (!running)
				return;
			running = false;
			stopClip();
		}
		/**
		 * Stops current clip but doesn't stop the playlist
		 */
		public void stopClip()
		{
			synchronized(lockList)
			{
				if (playlist.size() > 0)
					playlist.get(0).stop();
			}
		}
		/**
		 * Starts next sound in playlist
		 */
		public void next()
		{
			// Drops and rewinds the head clip, refills the queue when it is empty, then starts the
			// new head with a timer. Example: a clip of 2,500,000 µs gives a 2500 ms SwitchThread.
			synchronized(lockList)
			{
				if (playlist.size() > 0)
				{
					playlist.get(0).stop();
					playlist.get(0).setFramePosition(0);
					playlist.remove(0);
				}
				if (playlist.size() == 0)
				{
					// After the first pass, the list is queued again only while repeat is set and
					// the list is running.
					if (played && (!repeat || !running))
						return;
					if (clips.size() > 0)
					{
						played = true;
						int size = clips.size();
						for (int i = 0; i < size; i++)
							playlist.add(clips.get(i));
						synchronized(lockType)
						{
							if (type == RANDOM)
								randomizeClips(playlist);
						}
					}
					else
						running = false;
				}
				if (playlist.size() > 0)
				{
					// Raised before the thread is made, so the new thread records the new value
					// and every older thread sees a mismatch.
					id++;
					playlist.get(0).start();
					new SwitchThread(Math.round(playlist.get(0).getMicrosecondLength() / 1000L));
				}
			}
		}
		/**
		 * Randomizes the order of the clips list
		 * 
		 * @param clips list to be randomized
		 */
		public static void randomizeClips(List<Clip> clips)
		{
			// Each element taken from the front is inserted at a random position in temp, and the
			// list is then refilled from temp in that order.
			List<Clip> temp = new ArrayList<Clip>();
			int size = clips.size();
			for (int i = 0; i < size; i++)
				temp.add((int)Math.floor(Math.random() * (temp.size() + 1)), clips.remove(0));
			for (int i = 0; i < size; i++)
				clips.add(temp.remove(0));
		}
		
		@Override
		protected void finalize() throws Throwable
		{
			stop();
			super.finalize();
		}
		
		/**
		 * Starts itself in its constructor and records the id current at that moment.
		 */
		private class SwitchThread extends Thread
		{
			private int verify,
						length;
			public SwitchThread(int length)
			{
				setName("AudioPlayer Playlist Thread");
				this.length = length;
				verify = id;
				start();
			}
			
			@Override
			public void run()
			{
				Misc.sleep(length);
				synchronized(lockList)
				{
					// After the wait, it advances only if no other clip has started since and the
					// list is still running. The check runs under lockList, the same lock next()
					// takes.
					if ((id != verify) || !running)
						return;
					next();
				}
			}
		}
	}
}
