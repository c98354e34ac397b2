/*
 * Plain stand-in for the Nokia UI API's tone player, which no registry serves and whose device is
 * not rebuilt: it keeps what it is given and plays nothing.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    public final byte[] data;
    public final int type;
    public int gain;
    public int loops;
    public int plays;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    /**
     * Plays nothing, unlike the Nokia API.
     */
    public void play(int loop) {
        loops = loop;
        plays++;
    }

    public void stop() {
    }

    public void setGain(int gain) {
        this.gain = gain;
    }
}
