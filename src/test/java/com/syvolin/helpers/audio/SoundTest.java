/*
 * Plays generated silent audio through the sound helpers and checks the resulting Clip and
 * Sequencer state, read from private fields by reflection. WAV data comes from wav, and MIDI files
 * are written into a JUnit temporary folder. Timing checks rest on short sleeps and latches, so
 * the tests need working audio output.
 */
package com.syvolin.helpers.audio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.bellavio.fgalpha.Game;
import com.bellavio.fgalpha.client.ui.MediaLib;

@Order(5)
class SoundTest {

	@TempDir
	Path dir;

	/**
	 * Builds a silent WAV of 16-bit stereo PCM at 22050 Hz, four bytes per frame. For example, 0.5
	 * seconds gives 11025 frames and 44100 zero bytes; the frame count passed on is the byte
	 * length over four.
	 */
	static byte[] wav(double seconds) throws Exception {
		AudioFormat format = new AudioFormat(22050, 16, 2, true, false);
		byte[] data = new byte[(int)(22050 * seconds) * 4];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, data.length / 4), AudioFileFormat.Type.WAVE, out);
		return out.toByteArray();
	}

	/**
	 * Reads a field declared on the object's own runtime class, not an inherited one, and casts it
	 * unchecked to whatever type the caller assigns.
	 */
	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T)f.get(owner);
	}

	@Test
	void gameSoundsPlayThroughMediaLib() throws Exception {
		Game.start();
		SmallSound[] sounds = field(new MediaLib(), "sounds");
		// Each of the five sounds must reach its listener within three seconds of being played
		// through MediaLib.
		for(int sound : new int[] {MediaLib.SOUND_SHOT_ASSAULT, MediaLib.SOUND_RELOAD_SNIPER, MediaLib.SOUND_IMPACT_WALL1, MediaLib.SOUND_CHAT, MediaLib.SOUND_HITMARKER}) {
			CountDownLatch played = new CountDownLatch(1);
			sounds[sound].addListener(played::countDown);
			MediaLib.playSound(sound, 0.5f, 0.5f);
			assertTrue(played.await(3, TimeUnit.SECONDS), "sound " + sound);
		}
	}

	@Test
	void smallLoopVolumeBalanceMuteStopDestroy() throws Exception {
		SmallLoop loop = SmallLoop.load("/sound/stereo.wav");
		Clip clip = field(loop, "clip");
		CountDownLatch stopped = new CountDownLatch(1);
		loop.addListener(stopped::countDown);
		loop.start();
		Thread.sleep(200);
		assertTrue(clip.isRunning());
		loop.setVolume(0.5f);
		// A volume of 0.5 must give 20 · log10(0.5) ≈ -6.02 dB of master gain, so volume acts as a
		// linear amplitude factor.
		assertEquals(-6.02, ((FloatControl)clip.getControl(FloatControl.Type.MASTER_GAIN)).getValue(), 0.01);
		loop.setBalance(-0.5f);
		assertEquals(-0.5, ((FloatControl)clip.getControl(FloatControl.Type.BALANCE)).getValue(), 0.01);
		// Mute must stay on when the balance is changed afterwards.
		loop.setMuted(true);
		loop.setBalance(0.5f);
		assertTrue(((BooleanControl)clip.getControl(BooleanControl.Type.MUTE)).getValue());
		loop.stop();
		assertTrue(stopped.await(2, TimeUnit.SECONDS));
		// Once stop has fired the listener, destroy must close the clip.
		loop.destroy();
		assertFalse(clip.isOpen());
	}

	@Test
	void soundManagerPlaysOnceAndLoops() throws Exception {
		SoundManager.Sound sound = SoundManager.load(new ByteArrayInputStream(wav(0.5)));
		sound.play();
		List<?> clips = field(sound, "clips");
		Clip clip = field(clips.get(0), "clip");
		Thread.sleep(100);
		assertTrue(clip.isRunning());

		Path file = dir.resolve("once.wav");
		Files.write(file, wav(0.2));
		Field f = SoundManager.class.getDeclaredField("inst");
		f.setAccessible(true);
		Object manager = f.get(null);
		// playOnce must add a sound to the manager's private array and remove it again once the
		// 0.2-second file has played, within five seconds.
		int before = ((Object[])field(manager, "sounds")).length;
		SoundManager.playOnce(file.toString());
		assertEquals(before + 1, ((Object[])field(manager, "sounds")).length);
		Game.waitFor(() -> {
			// Reflection throws checked exceptions that the condition lambda cannot pass on, so
			// they are wrapped.
			try {
				return ((Object[])field(manager, "sounds")).length == before;
			} catch(Exception e) {
				throw new RuntimeException(e);
			}
		}, 5000);

		SoundManager.Loop loop = SoundManager.createLoop(sound);
		Clip loopClip = field(loop, "myClip");
		loop.startLoop();
		Thread.sleep(100);
		assertTrue(loopClip.isRunning());
		// The loop uses the same decibel mapping, 0.5 to about -6.02 dB. stopLoop only stops the
		// clip; endLoop also closes it.
		loop.setVolume(0.5);
		assertEquals(-6.02, ((FloatControl)loopClip.getControl(FloatControl.Type.MASTER_GAIN)).getValue(), 0.01);
		loop.stopLoop();
		assertFalse(loopClip.isRunning());
		loop.endLoop();
		assertFalse(loopClip.isOpen());
	}

	/**
	 * Records the order in which the playlist's clips start. START events come from the audio
	 * system's thread, so additions lock the shared list, and the clip list is returned to compare
	 * against.
	 */
	static List<Clip> startsOf(AudioPlayer.Playlist playlist, List<Clip> started) throws Exception {
		List<Clip> clips = field(playlist, "clips");
		for(Clip c : clips) c.addLineListener(e -> {
			if(e.getType() == LineEvent.Type.START) synchronized(started) {
				started.add(c);
			}
		});
		return clips;
	}

	@Test
	void audioPlayerClipsAndPlaylists() throws Exception {
		Files.write(dir.resolve("a.wav"), wav(0.2));
		AudioPlayer.setSoundDir(dir + File.separator);
		AudioPlayer.Clips clips = AudioPlayer.load("a.wav", 2, true);
		clips.play();
		clips.play();
		Thread.sleep(100);
		// With two clips per sound, two quick plays must run both at once, the second play taking
		// the second clip.
		assertTrue(clips.clips[0].isRunning() && clips.clips[1].isRunning(), "round robin");
		clips.stop();
		assertFalse(clips.clips[1].isRunning());
		clips.playLoop();
		Thread.sleep(100);
		assertTrue(clips.isLooping());
		clips.stopLoop();
		assertFalse(clips.isLooping());
		// A missing file gives null.
		assertNull(AudioPlayer.load("missing.wav", 1, false));

		AudioPlayer.Playlist inOrder = new AudioPlayer.Playlist();
		inOrder.addClip(clips);
		inOrder.addClip(clips);
		List<Clip> started = new ArrayList<>();
		List<Clip> list = startsOf(inOrder, started);
		inOrder.play();
		Thread.sleep(1200);
		// Two 0.2-second clips fit in 1200 ms, so both must have started once, in list order.
		assertEquals(list, started, "plays each clip once, in order");

		AudioPlayer.Playlist random = new AudioPlayer.Playlist();
		for(int i = 0; i < 3; i++) random.addClip(clips);
		random.setType(AudioPlayer.Playlist.RANDOM);
		random.setRepeat(true);
		List<Clip> startedRandom = new ArrayList<>();
		list = startsOf(random, startedRandom);
		random.play();
		Thread.sleep(1600);
		random.stop();
		synchronized(startedRandom) {
			// A repeating random list of three 0.2-second clips starts more than three times in
			// 1600 ms. Its first three starts must cover all three clips, so a round plays each
			// clip once before repeating.
			assertTrue(startedRandom.size() > 3, "repeats");
			assertEquals(new HashSet<>(list), new HashSet<>(startedRandom.subList(0, 3)));
		}
	}

	@Test
	void midiPlayerPlaysTheChosenPlaylist() throws Exception {
		String[] names = {"a.mid", "b.mid", "c.mid"};
		for(String name : names) {
			Sequence sequence = new Sequence(Sequence.PPQ, 24);
			Track track = sequence.createTrack();
			// Each file holds one note from tick 0 to tick 960. At 24 ticks per quarter that is 40
			// beats, 20 seconds at the default 120 beats per minute, so the song is still playing
			// when checked.
			track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 90), 0));
			track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), 960));
			MidiSystem.write(sequence, 0, dir.resolve(name).toFile());
		}
		// Songs are grouped under playlist nodes. missing.mid has no file and is left out, giving
		// three songs with the menu song last.
		Files.writeString(dir.resolve("list.txt"), "battle=\n\tsong=a.mid\n\tsong=missing.mid\n\tsong=b.mid\nmenu=\n\tsong=c.mid\n");
		MidiPlayer player = MidiPlayer.get();
		player.init(dir + File.separator);
		List<MidiPlayer.MidiSong> songs = field(player, "songs");
		assertEquals(3, songs.size());
		assertEquals("menu", songs.get(2).playlist);
		player.setPlaylist("menu");
		player.restartMusic();
		Sequencer sequencer = field(player, "sequencer");
		assertTrue(sequencer.isRunning());
		// The menu list holds only c.mid, so the sequencer must be running that sequence.
		assertSame(songs.get(2).song, sequencer.getSequence());
		player.setPlaylist("battle");
		player.restartMusic();
		// The sequencer field is read again after the playlist switch, and stopMusic must leave it
		// null.
		sequencer = field(player, "sequencer");
		assertEquals("battle", ((List<MidiPlayer.MidiSong>)field(player, "playlist")).get(0).playlist);
		assertTrue(sequencer.isRunning());
		player.stopMusic();
		assertNull(field(player, "sequencer"));
	}
}
