package com.galbebex.sc_music.player_music;

import com.galbebex.sc_music.model.Track;

public interface MyPlayerEngineListener {

    void onTrackBuffering(int percent);

    void onTrackChanged(Track track);

    void onTrackProgress(int seconds);

    void onTrackStop();

    /**
     * Returns false to veto the start of playback.
     */
    boolean onTrackStart();

    void onTrackPause();

    /**
     * Sent both when opening a track fails and from the player's error callback.
     */
    void onTrackStreamError();
}
