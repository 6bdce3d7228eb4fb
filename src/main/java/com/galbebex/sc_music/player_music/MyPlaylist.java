package com.galbebex.sc_music.player_music;

import com.galbebex.sc_music.model.Track;

import java.util.Collections;
import java.util.List;

public class MyPlaylist {

    public enum PlaylistPlaybackMode {
        NORMAL, SHUFFLE, REPEAT, SHUFFLE_AND_REPEAT
    }

    private final List<Track> mTracks;
    /**
     * select never bounds this. A bad index shows only as a null selected track.
     */
    private int mSelected = 0;
    private boolean mRepeat = false;

    public MyPlaylist(List<Track> tracks) {
        // The list itself is kept, not a copy. shuffle reorders this same list, so holders of
        // getTracks see the new order.
        mTracks = tracks;
    }

    public List<Track> getTracks() {
        return mTracks;
    }

    /**
     * Returns null when the playlist is empty or the selected index lies outside it.
     */
    public Track getSelectedTrack() {
        if(mSelected < 0 || mSelected >= mTracks.size()) {
            return null;
        }
        return mTracks.get(mSelected);
    }

    public void select(int index) {
        mSelected = index;
    }

    /**
     * Moves the selection by step; past either end it wraps around when repeat is on, otherwise
     * the selection stays and false is returned.
     */
    public boolean move(int step) {
        int index = mSelected + step;
        if(mRepeat && !mTracks.isEmpty()) {
            // Adding the size first keeps a step back non-negative. With 3 tracks, 0 - 1 gives (-1
            // + 3) % 3 = 2, and 2 + 1 gives 0.
            index = (index + mTracks.size()) % mTracks.size();
        }
        if(index < 0 || index >= mTracks.size()) {
            return false;
        }
        mSelected = index;
        return true;
    }

    public void shuffle() {
        // The selected index is unchanged, so it now points at whatever track landed there.
        Collections.shuffle(mTracks);
    }

    public void setRepeat(boolean repeat) {
        mRepeat = repeat;
    }
}
