package com.galbebex.sc_music.util;

import java.util.Locale;

public class MyUtils {

    /**
     * Formats a length in seconds as m:ss.
     */
    public static String secondsToString(int seconds) {
        // Minutes are not capped: 122 s gives 2:02, and 3725 s gives 62:05.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
