/*
 * The tests compare the icons shown in the notification with these ids.
 */
package com.galbebex.sc_music.app;

import com.suaifredom.itubemp3.R;

/**
 * The drawables of the player's controls.
 */
public class MyTheme {

    public static int play = R.drawable.play;
    public static int pause = R.drawable.pause;
    public static int next = R.drawable.next;
    public static int prev = R.drawable.prev;
    public static int playlist = R.drawable.playlist;
    public static int stop = R.drawable.stop;
    public static int shuffle = R.drawable.shuffle;
    public static int repeat = R.drawable.repeat;
    /**
     * Shuffle and repeat show these active icons while the mode is on and the plain ones after it
     * is turned off.
     */
    public static int shuffleActiveWhite = R.drawable.shuffle_active;
    public static int repeatActiveWhite = R.drawable.repeat_active;
}
