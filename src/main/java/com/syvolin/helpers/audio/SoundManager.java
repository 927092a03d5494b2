/*
 * Loads whole audio files into memory and plays them through javax.sound Clips, tracked by one
 * lazily created manager. The manager keeps an array of Sound objects. On each pass, its daemon
 * Closer thread locks the manager and then each sound, lets the sound close clips that have
 * finished, drops sounds marked for removal, and opens a spare clip for sounds that are not
 * one-shot. play() starts the spare clip, or opens one, and hands it to a ClipWrapper countdown.
 * Loop opens its own clip from a Sound's bytes and is not tracked by the manager.
 */
package com.syvolin.helpers.audio;

import com.syvolin.helpers.Misc;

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

public class SoundManager {
    /**
     * The constructor sets this before the Closer thread starts, so the thread's synchronized
     * (inst) never sees null.
     */
    private static SoundManager inst;

    /**
     * Replaced, never resized, under the manager lock: each load copies into an array one longer
     * and each removal into one shorter.
     */
    private Sound[] sounds;


    private SoundManager() {
        inst = this;
        sounds = new Sound[0];
        new Closer();
    }


    private class Closer extends Thread {
        private Closer() {
            setDaemon(true);
            setName("SoundManager");
            start();
        }

        public void run() {
            for (;;) {
                synchronized (inst) {
                    // On a removal, i and iC both drop by one so the element that shifted into
                    // slot i is still visited; with [A, B, C] and B removed at i = 1, the array
                    // becomes [A, C] and the next step checks i = 1, which is C.
                    int iC = sounds.length;
                    for (int i = 0; i < iC; i++) {
                        Sound sound = sounds[i];
                        synchronized (sound) {
                            sound.tick();
                            if (sound.canBeDeleted()) {
                                // Ton muss gelöscht werden:

                                // aus der Liste entfernen:
                                Sound[] soundsNew = new Sound[iC - 1];
                                int c = 0;
                                // Compares by reference, so only this Sound object is left out and
                                // the others keep their order.
                                for (int i2 = 0; i2 < iC; i2++) {
                                    if (sounds[i2] != sound) {
                                        soundsNew[c] = sounds[i2];
                                        c++;
                                    }
                                }
                                sounds = soundsNew;
                                i--;
                                iC--;
                            }
                            else if (!sound.once && sound.nextClip == null) {
                                // Keeps an opened clip ready for repeatable sounds so the next
                                // play() can start it at once; a failed open leaves nextClip null
                                // and is retried on the next pass.
                                sound.loadNext();
                            }
                        }
                    }
                }
                // This pause sets how often every sound and every clip countdown is ticked.
                Misc.sleep(10);
            }
        }
    }

    /**
     * Synchronized on the class, so concurrent first loads create only one manager and one Closer
     * thread.
     */
    private static synchronized SoundManager get() {
        if (inst == null) inst = new SoundManager();
        return inst;
    }

    public static Sound load(String filename) {
        return load(Misc.getFileAsInputStream(filename));
    }

    public static Sound load(InputStream inputStream) {
        return get().loadIntern(inputStream);
    }

    /**
     * The loop shares only the audio bytes with the Sound; its clip is outside the Closer's
     * cleanup and is released only by endLoop().
     */
    public static Loop createLoop(Sound sound) {
        return new Loop(sound);
    }

    public static class Loop {
        private Clip myClip;
        private boolean exists;

        /**
         * If the clip cannot be opened, exists becomes false and myClip stays null, so each method
         * below that uses the clip returns without effect.
         */
        private Loop(Sound source) {
            exists = true;
            try {
                Clip clip = AudioSystem.getClip();
                clip.open(AudioSystem.getAudioInputStream(new ByteArrayInputStream(source.audio)));
                myClip = clip;
            } catch (Exception ex) {
                ex.printStackTrace();
                exists = false;
            }
        }

        public void stopLoop() {
            if (myClip == null) return;
            myClip.stop();
        }

        public void startLoop() {
            if (myClip == null) return;
            myClip.loop(Clip.LOOP_CONTINUOUSLY);
        }

        public void endLoop() {
            if (myClip == null) return;
            myClip.stop();
            myClip.flush();
            myClip.close();
            exists = false;
        }

        public void setVolume(double volume) {
            if (myClip == null) return;
            FloatControl gainControl = (FloatControl) myClip.getControl(FloatControl.Type.MASTER_GAIN);
            // Linear volume to decibels: 20 * log10(volume). 1.0 gives 0 dB and 0.5 gives about
            // -6.02 dB. A volume of 0 gives negative infinity, which is raised to the gain minimum.
            float dB = (float) (Math.log(volume) / Math.log(10.0) * 20.0);
            gainControl.setValue(Math.max(dB, gainControl.getMinimum()));

            // Dirty trick:
            BooleanControl muteControl = (BooleanControl) myClip.getControl(BooleanControl.Type.MUTE);
            muteControl.setValue(true);
            muteControl.setValue(false);
        }

        public void setBalance() {

        }
    }

    public static class Sound {
        /**
         * Set by playOnce; a once sound gets no spare clip from the Closer and removes itself when
         * its last clip ends.
         */
        private boolean once = false;
        private List<ClipWrapper> clips = new ArrayList<ClipWrapper>();
        private Clip nextClip = null;
        /**
         * Holds the complete file contents; each clip opens its own stream over these bytes.
         */
        private byte[] audio = new byte[0];
        private boolean exists = true;


        private Sound() {

        }

        /**
         * Each call starts a separate clip, so calls in quick succession overlap; when no clip can
         * be opened, nothing plays and no error is reported.
         */
        public void play() {
            synchronized (this) {
                if (nextClip == null) loadNext();
                if (nextClip != null) {
                    Clip clip = nextClip;
                    clip.start();
                    clips.add(new ClipWrapper(clip, 100));
                    nextClip = null;
                }
            }
        }

        public void loop() {

        }



        private void loadNext() {
            synchronized (this) {
                if (nextClip == null) {
                    try {
                        Clip clip = AudioSystem.getClip();
                        clip.open(AudioSystem.getAudioInputStream(new ByteArrayInputStream(audio)));
                        nextClip = clip;
                    } catch (Exception ex) {
                    }
                }
            }
        }

        private void remove() {
            exists = false;
        }

        /**
         * Runs on the Closer thread; finished clips are stopped, flushed, closed and removed,
         * using the same index step-back as the Closer's array loop.
         */
        private void tick() {
            synchronized (this) {
                int iC = clips.size();
                for (int i = 0; i < iC; i++) {
                    ClipWrapper wrap = clips.get(i);

                    Clip clip = wrap.getClip();

                    wrap.tick();
                    if (wrap.canBeDeleted()) {
                        clip.stop();
                        clip.flush();
                        clip.close();
                        clips.remove(i);
                        i--;
                        iC--;
                    }
                }
                // Only once sounds reach remove(), so repeatable sounds stay registered with the
                // manager.
                if (once && clips.size() == 0) remove();
            }
        }


        private boolean canBeDeleted() {
            synchronized (this) {
                return !exists;
            }
        }

        /**
         * Keeps a started clip for a minimum number of ticks, so it is not closed on the first
         * ticks after start() merely because isRunning() is still false.
         */
        private class ClipWrapper {
            private Clip clip;
            private int counter;

            private ClipWrapper(Clip clip, int counter) {
                this.clip = clip;
                this.counter = counter;
            }

            private Clip getClip() {
                return clip;
            }

            /**
             * Starting from 100, the eleventh tick brings counter to 89; if the clip is stopped
             * then, counter jumps to 0 and canBeDeleted() succeeds on that tick, while a running
             * clip keeps counting down and is deleted on the first later tick that finds it
             * stopped.
             */
            private void tick() {
                counter--;
                if (counter < 90) {
                    if (!clip.isRunning()) counter = 0;
                }

            }


            private boolean canBeDeleted() {
                return counter <= 0 && !clip.isRunning();
            }
        }
    }


    /**
     * The sound lock is held across setting once and calling play(), so the Closer cannot tick the
     * sound in between, find a once sound with no clips, and remove it before it starts.
     */
    public static void playOnce(String filename) {
        Sound sound = load(filename);
        if (sound != null) {
            synchronized (sound) {
                sound.once = true;
                sound.play();
            }
        }
    }

    /**
     * Reads the stream to its end in 1024-byte chunks and then closes it. The Sound is registered
     * even when the bytes are not valid audio, and any read failure returns null without
     * registering anything.
     */
    private Sound loadIntern(InputStream inputStream) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataInputStream dis = new DataInputStream(inputStream);
            byte[] buffer = new byte[1024];
            int read = 0;
            while ((read = dis.read(buffer)) >= 0) {
                baos.write(buffer, 0, read);
            }
            dis.close();
            byte[] audio = baos.toByteArray();

            Sound sound = new Sound();
            sound.audio = audio;

            synchronized (this) {
                int iC = sounds.length;
                Sound[] soundsNew = new Sound[iC + 1];
                for (int i = 0; i < iC; i++) soundsNew[i] = sounds[i];
                soundsNew[iC] = sound;
                sounds = soundsNew;
            }

            return sound;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

}
