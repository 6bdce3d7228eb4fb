/*
 * Keeps at most one MediaPlayer and drives it from the playlist's selection. Navigation moves or
 * sets the selection. openSelectedTrack then replaces the player with a newly prepared one, and
 * startTrack begins playback if the listener agrees. When a track completes, nextTrack(true) runs,
 * so playback walks down the list and ends at its last track unless the playlist wraps. A
 * main-thread handler reports progress each second while playing. The listener must be set before
 * tracks are opened, paused or stopped, since it is called directly.
 */
package com.galbebex.sc_music.player_music;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.galbebex.sc_music.model.Track;

import java.io.IOException;

/**
 * Plays the selected track of the open playlist with a MediaPlayer and reports to its listener.
 */
public class MyPlayerEngine {

    private final Context mContext;
    /**
     * Bound to the main looper, so progress callbacks run on the main thread whichever thread
     * started playback.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private MyPlayerEngineListener mListener;
    private MyPlaylist mPlaylist;
    private MediaPlayer mPlayer;
    /**
     * Only stored and returned. The engine never reads it, so wrapping depends on the playlist's
     * own repeat flag.
     */
    private MyPlaylist.PlaylistPlaybackMode mPlaybackMode = MyPlaylist.PlaylistPlaybackMode.NORMAL;

    public MyPlayerEngine(Context context) {
        mContext = context;
    }

    public void openPlaylist(MyPlaylist playlist) {
        mPlaylist = playlist;
    }

    public MyPlaylist getPlaylist() {
        return mPlaylist;
    }

    public void setListener(MyPlayerEngineListener listener) {
        mListener = listener;
    }

    public MyPlaylist.PlaylistPlaybackMode getPlaybackMode() {
        return mPlaybackMode;
    }

    public void setPlaybackMode(MyPlaylist.PlaylistPlaybackMode playbackMode) {
        mPlaybackMode = playbackMode;
    }

    public boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    /**
     * With no player it opens the selected track from its start. With a paused player it resumes,
     * and while playing it does nothing.
     */
    public void playTrack() {
        if(mPlayer == null) {
            openSelectedTrack();
        }
        else if(!mPlayer.isPlaying()) {
            startTrack();
        }
    }

    public void pauseTrack() {
        if(isPlaying()) {
            mPlayer.pause();
            mListener.onTrackPause();
        }
    }

    public void stopTrack() {
        // Releasing discards the player, so a later playTrack prepares the selected track again
        // from its start.
        releasePlayer();
        mListener.onTrackStop();
    }

    /**
     * @param isAuto true when the engine moves on by itself at a track's end: then, at the last
     *               track without repeat, playback stops.
     */
    public void nextTrack(boolean isAuto) {
        moveTrack(1, isAuto);
    }

    public void prevTrack(boolean isAuto) {
        moveTrack(-1, isAuto);
    }

    /**
     * The index is not checked. One outside the list makes getSelectedTrack return null, so
     * nothing opens and any current player keeps going.
     */
    public void skipToTrack(int index) {
        if(mPlaylist != null) {
            mPlaylist.select(index);
            openSelectedTrack();
        }
    }

    private void moveTrack(int step, boolean isAuto) {
        if(mPlaylist == null) {
            return;
        }
        // For example, with three tracks, the third selected and no repeat, move(1) returns false.
        // A manual next then leaves playback as it is, while the automatic one at the track's end
        // stops it.
        if(mPlaylist.move(step)) {
            openSelectedTrack();
        }
        else if(isAuto) {
            stopTrack();
        }
    }

    private void openSelectedTrack() {
        Track track = mPlaylist == null ? null : mPlaylist.getSelectedTrack();
        if(track == null) {
            return;
        }
        // Released before the new player is prepared, so a failing track leaves no player and
        // isPlaying() reports false.
        releasePlayer();

        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(mContext, track.getUri());
            // Synchronous prepare blocks the calling thread until the source is ready.
            player.prepare();
        } catch (IOException e) {
            // The half-built player is released and never stored, so mPlayer stays null.
            player.release();
            mListener.onTrackStreamError();
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                nextTrack(true);
            }
        });
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                mListener.onTrackBuffering(percent);
            }
        });
        // Returning false lets the player report completion next, so the engine moves on.
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mListener.onTrackStreamError();
                return false;
            }
        });
        // Stored before onTrackChanged and startTrack, because startTrack uses mPlayer.
        mPlayer = player;

        mListener.onTrackChanged(track);
        startTrack();
    }

    private void startTrack() {
        // A false answer leaves the prepared player stored but not started, and a later playTrack
        // asks again.
        if(mListener.onTrackStart()) {
            mPlayer.start();
            // Removing first keeps a single progress chain when playback restarts within a second.
            mHandler.removeCallbacks(mProgressRunnable);
            mHandler.postDelayed(mProgressRunnable, 1000);
        }
    }

    private void releasePlayer() {
        if(mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    private final Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            // The chain ends by itself once playback pauses, stops or the player is released.
            // startTrack starts a new chain.
            if(isPlaying()) {
                // Position is in milliseconds, so 61500 is reported as 61.
                mListener.onTrackProgress(mPlayer.getCurrentPosition() / 1000);
                mHandler.postDelayed(this, 1000);
            }
        }
    };
}
