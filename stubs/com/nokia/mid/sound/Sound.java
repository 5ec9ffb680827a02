/*
 * Stand-in for the Nokia UI API's tone player (a phone device, not rebuilt here). It holds only
 * what SoundPlayer uses and keeps whether it is playing; it makes no sound.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    private final byte[] data;
    private boolean playing;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loop) {
        playing = data != null && data.length > 0;
    }

    public void stop() {
        playing = false;
    }
}
