/*
 * Holds the objects that the screens, widget and service reach through getInstance(): one player
 * engine, one album-art helper and the track marked as current. onCreate stores the instance
 * before it builds the engine and helper, and getInstance() returns null until that has run. The
 * current track is only stored here. TracksListActivity reads it to mark a row, and PlayerWidget
 * reads it to draw itself. A ready-made engine listener is also kept here, and its only effect is
 * a short toast on stream errors.
 */
package com.galbebex.sc_music.app;

import android.app.Application;
import android.widget.Toast;

import com.galbebex.sc_music.model.Track;
import com.galbebex.sc_music.player_music.MyPlayerEngine;
import com.galbebex.sc_music.player_music.MyPlayerEngineListener;
import com.galbebex.sc_music.util.MyImageUtil;
import com.suaifredom.itubemp3.R;

public class MyApp extends Application {

    private static MyApp sInstance;

    private MyPlayerEngine mPlayerEngine;
    private MyImageUtil mMyImageUtil;
    private Track mCurrentTrack;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so code started by other components finds the instance as soon as the
        // application exists.
        sInstance = this;
        // Gets the Application context, which outlives every activity, for opening tracks' Uris.
        mPlayerEngine = new MyPlayerEngine(this);
        mMyImageUtil = new MyImageUtil(this);
    }

    public static MyApp getInstance() {
        return sInstance;
    }

    public MyPlayerEngine getPlayerEngine() {
        return mPlayerEngine;
    }

    public MyImageUtil getMyImageUtil() {
        return mMyImageUtil;
    }

    public Track getmCurrentTrack() {
        return mCurrentTrack;
    }

    /**
     * Only stored here. Nothing ties it to the engine's selected track.
     */
    public void setmCurrentTrack(Track currentTrack) {
        mCurrentTrack = currentTrack;
    }

    /**
     * Returns the same object on every call. Field initializers run at construction, so it exists
     * before onCreate.
     */
    public MyPlayerEngineListener getPlayerEngineListener() {
        return mPlayerEngineListener;
    }

    /** Tells the person when a track can't be played; lets every start go ahead. */
    private final MyPlayerEngineListener mPlayerEngineListener = new MyPlayerEngineListener() {
        @Override
        public void onTrackBuffering(int percent) {
        }

        @Override
        public void onTrackChanged(Track track) {
        }

        @Override
        public void onTrackProgress(int seconds) {
        }

        @Override
        public void onTrackStop() {
        }

        @Override
        public boolean onTrackStart() {
            // Always true, so the engine starts every opened or resumed track.
            return true;
        }

        @Override
        public void onTrackPause() {
        }

        @Override
        public void onTrackStreamError() {
            // Uses the Application as context, so no activity needs to be on screen.
            Toast.makeText(MyApp.this, R.string.stream_error, Toast.LENGTH_SHORT).show();
        }
    };
}
