/*
 * Immutable holder for one audio item: a title, a whole-second length, a Uri to play and a Uri for
 * album art. equals is not overridden, so list lookups of the current track match by identity.
 */
package com.galbebex.sc_music.model;

import android.net.Uri;

/**
 * A track of the phone's music.
 */
public class Track {

    private final String mName;
    private final int mDurationInt;
    private final Uri mUri;
    private final Uri mArtUri;

    public Track(String name, int durationInt, Uri uri, Uri artUri) {
        mName = name;
        mDurationInt = durationInt;
        mUri = uri;
        mArtUri = artUri;
    }

    public String getName() {
        return mName;
    }

    /**
     * The length in whole seconds.
     */
    public int getDurationInt() {
        return mDurationInt;
    }

    public Uri getUri() {
        return mUri;
    }

    public Uri getArtUri() {
        return mArtUri;
    }
}
