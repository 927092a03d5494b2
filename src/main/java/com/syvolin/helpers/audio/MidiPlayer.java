/*
 * Singleton that loads MIDI songs listed in list.txt through PropDB. Each top-level node's name is
 * a playlist name, and its children are file paths relative to the given directory. setPlaylist
 * stages a song list and restartMusic makes it current. startMusic opens a new Sequencer for the
 * song at pos and starts a SwitchThread, which after the song's length stops and starts the next
 * song. When the list wraps and holds more than two songs, it is reshuffled. The id counter makes
 * older timers ignore songs that have since been replaced.
 */
package com.syvolin.helpers.audio;

import com.syvolin.helpers.Misc;
import com.syvolin.helpers.PropDB;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;

public class MidiPlayer
{
	public static class MidiSong
	{
		public Sequence song;
		public int length;
		public String playlist;
		/**
		 * On a read failure song stays null, length 0 and playlist null, and init discards such
		 * songs. The try-with-resources closes the stream either way.
		 */
		private MidiSong(InputStream in, String playlist)
		{
			try (in)
			{
				song = MidiSystem.getSequence(in);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return;
			}
			// Converts µs to ms, so a 95,000,000 µs song gives 95000.
			length = (int)Math.floor(song.getMicrosecondLength() / 1000f);
			this.playlist = playlist;
		}
	}

	private Sequencer sequencer;
	private List<MidiSong> songs;
	private List<MidiSong> playlist;
	private List<MidiSong> playlistNext;
	private int id = 0,
				pos;

	/**
	 * loaded is set even when list.txt fails to load, leaving songs empty.
	 */
	public void init(String path)
	{
		synchronized(lockLoaded)
		{
			songs = new ArrayList<MidiSong>();
			playlist = new ArrayList<MidiSong>();
			PropDB db = new PropDB();
			if (db.load(path + "list.txt"))
			{
				PropDB.Node root = db.getRoot();
				int size = root.nodes.size();
				for (int i = 0; i < size; i++)
				{
					PropDB.Node node = root.nodes.get(i);
					int childCount = node.nodes.size();
					for (int j = 0; j < childCount; j++)
					{
						MidiSong song = new MidiSong(Misc.getFileAsInputStream(path + node.nodes.get(j).getAsString()), node.getName());
						if (song.song != null)
							songs.add(song);
					}
				}
			}
			else
				System.out.println("MidiPlayer: '" + path + "list.txt' could not be loaded");
			loaded = true;
		}
		System.out.println("MidiPlayer: songs loaded: " + songs.size());
	}
	
	private static boolean loaded = false;
	private static Object lockLoaded = new Object();
	public boolean hasLoaded()
	{
		boolean ret;
		synchronized(lockLoaded)
		{
			ret = loaded;
		}
		return ret;
	}
	
	private MidiPlayer() {}
	
	private static MidiPlayer inst;
	/**
	 * Creates the instance lazily on first call.
	 */
	public static MidiPlayer get()
	{
		if (inst == null)
			inst = new MidiPlayer();
		return inst;
	}

	/**
	 * The same random-insertion shuffle as Playlist.randomizeClips.
	 */
	public static void randomizeSongs(List<MidiSong> songs)
	{
		List<MidiSong> temp = new ArrayList<MidiSong>();
		int size = songs.size();
		for (int i = 0; i < size; i++)
			temp.add((int)Math.floor(Math.random() * (temp.size() + 1)), songs.remove(0));
		for (int i = 0; i < size; i++)
			songs.add(temp.remove(0));
	}

	/**
	 * Only stages the songs whose playlist name matches exactly. They take effect on the next
	 * restartMusic, and init must have run first.
	 */
	public void setPlaylist(String name)
	{
		playlistNext = new ArrayList<MidiSong>();
		int size = songs.size();
		for (int i = 0; i < size; i++)
		{
			MidiSong song = songs.get(i);
			if (song.playlist.equals(name))
				playlistNext.add(song);
		}
	}
	
	public synchronized void restartMusic()
	{
		stopMusic();
		playlist = playlistNext;
		// Setting pos to the size makes startMusic wrap to 0 and shuffle before it picks a song.
		pos = playlist.size();
		startMusic();
	}
	
	public synchronized void stopMusic()
	{
		if (sequencer != null)
		{
			sequencer.stop();
			sequencer.close();
			sequencer = null;
		}
		else
			System.out.println("MidiPlayer: music already stopped!");
	}
	public synchronized void startMusic()
	{
		if (playlist.size() == 0)
		{
			System.out.println("MidiPlayer: no songs available");
			return;
		}
		if (pos >= playlist.size())
		{
			pos = 0;
			// With two or fewer songs, the loaded order is kept.
			if (playlist.size() > 2)
				randomizeSongs(playlist);
		}
		if (sequencer == null)
		{
			try
			{
				MidiSong song = playlist.get(pos);
				sequencer = MidiSystem.getSequencer();
				sequencer.open();
				sequencer.setSequence(song.song);
				sequencer.start();
				// pos advances only after the sequencer has started, so a failure before this
				// point retries the same song on the next call.
				pos++;
				SwitchThread switchthread = new SwitchThread(song.length);
				switchthread.start();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
			System.out.println("MidiPlayer: music already started!");
	}

	@Override
	protected void finalize() throws Throwable
	{
		stopMusic();
		super.finalize();
	}

	/**
	 * The constructor raises id, so creating a thread outdates every earlier one. Unlike the
	 * Playlist timer, the caller must call start().
	 */
	public class SwitchThread extends Thread
	{
		private int verify,
		length;
		public SwitchThread(int length)
		{
			setName("MidiPlayer Thread");
			this.length = length;
			id++;
			verify = id;
		}

		@Override
		public void run()
		{
			Misc.sleep(length);
			// Locks the same monitor as the synchronized methods, so the check and the song switch
			// can't interleave with restartMusic or stopMusic.
			synchronized(MidiPlayer.this)
			{
				if ((id != verify) || (sequencer == null))
					return;
				stopMusic();
				startMusic();
			}
		}
	}
}
