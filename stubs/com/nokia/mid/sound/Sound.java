// Stand-in for the phone's Nokia UI API (com.nokia.mid.sound), which no registry serves.
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

/**
 * Plays WAV bytes through javax.sound.sampled. Where the machine has no audio line it stays
 * silent.
 */
public class Sound {

    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int FORMAT_WAV = 5;

    private final byte[] data;
    private volatile boolean playing;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public int getState() {
        return playing ? SOUND_PLAYING : SOUND_STOPPED;
    }

    /**
     * Plays the sound loops times.
     */
    public void play(int loops) {
        try {
            final Clip clip = AudioSystem.getClip();
            clip.addLineListener(new LineListener() {
                public void update(LineEvent event) {
                    if (event.getType() == LineEvent.Type.STOP) {
                        playing = false;
                        clip.close();
                    }
                }
            });
            clip.open(AudioSystem.getAudioInputStream(new ByteArrayInputStream(data)));
            playing = true;
            clip.loop(loops - 1);
        } catch (Exception e) {
            playing = false;
        }
    }
}
