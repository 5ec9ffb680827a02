/*
 * Stand-in for the Nokia UI API's tone player (a phone device, not rebuilt here). It holds only
 * what SoundPlayer uses, and it makes no sound.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }
}
