/*
 * Stand-in for the Nokia phone's tone player (com.nokia.mid.sound.Sound), a device no registry
 * serves: it keeps the state the game asks about and plays nothing. Written for this project; not
 * the phone maker's code.
 */
package com.nokia.mid.sound;

public class Sound
{
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type)
    {
    }

    public void setGain(int gain)
    {
    }

    public void play(int loop)
    {
        state = SOUND_PLAYING;
    }

    public void stop()
    {
        state = SOUND_STOPPED;
    }

    public int getState()
    {
        return state;
    }
}
