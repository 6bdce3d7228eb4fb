/*
 * Runs music playback as an Android service that takes control actions as start intents, applies
 * them to the player engine shared through the app object, and keeps a notification, a home-screen
 * widget and the playing row of a list in step with the engine. onCreate takes the engine from the
 * app and installs a local listener. That listener records the current track, forwards each engine
 * event to the app-level listener when one exists, and rebuilds the notification when the track
 * changes; onDestroy gives the engine back the app-level listener. While the service lives, a
 * ten-second handler loop rebuilds the notification and widget, and any phone call state other
 * than idle pauses playback. The static instance is set at the end of onCreate and cleared first
 * in onDestroy.
 */
package com.galbebex.sc_music.player_music;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.galbebex.sc_music.app.MyApp;
import com.galbebex.sc_music.app.MyTheme;
import com.galbebex.sc_music.base.MainActivity;
import com.galbebex.sc_music.layout.TracksListActivity;
import com.galbebex.sc_music.model.Track;
import com.galbebex.sc_music.util.MyImageUtil;
import com.galbebex.sc_music.util.MyUtils;
import com.galbebex.sc_music.views.PlayerWidget;
import com.suaifredom.itubemp3.R;

import java.util.concurrent.TimeUnit;

public class MyPlayerService extends Service {

    private static final String TAG = "PlayerService";

    /**
     * One id is used for notify, cancel, startForeground and the thumbnail helper, so every
     * rebuild replaces the same notification rather than adding another.
     */
    public static final int PLAYING_NOTIFY_ID = 93664432;

    /**
     * Last track reported through onTrackChanged; it is also pushed to the app object.
     */
    private Track mCurrentTrack;

    private MyPlayerEngine mPlayerEngine;
    /**
     * App-level listener read in onCreate; the local listener forwards to it, and onDestroy gives
     * it back to the engine. Each forward checks it for null.
     */
    private MyPlayerEngineListener mRemoteEngineListener;

    private MyApp mApp;
    private NotificationManager mNotificationManager = null;
    /**
     * Static handle read by get and hasInstance; it is null before onCreate finishes and after
     * onDestroy begins.
     */
    public static MyPlayerService sInstance = null;

    private TelephonyManager mTelephonyManager;
    private PhoneStateListener mPhoneStateListener;

    private MyImageUtil mMyImageUtil;

    /**
     * Created inside onCreate, so the widget runnable runs on the thread that created the service.
     */
    private Handler mHandler;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused, so clients reach the service only through start intents handled in
        // onStartCommand.
        return null;
    }

    /**
     * Called when the service is created, initializes local variables.
     */
    @Override
    public void onCreate() {
        Log.i(TAG, "Player Service onCreate");

        mHandler = new Handler();

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        mApp = MyApp.getInstance();

        mPlayerEngine = mApp.getPlayerEngine();
        mRemoteEngineListener = mApp.getPlayerEngineListener();

        // From here on, engine events reach mLocalEngineListener, which relays them to
        // mRemoteEngineListener as read on the previous line.
        mPlayerEngine.setListener(mLocalEngineListener);

        mMyImageUtil = mApp.getMyImageUtil();

        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        mPhoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                Log.i(TAG, "PlayerService::onCallStateChanged");
                // Ringing and off-hook both pause; a return to idle does not resume playback.
                if (state != TelephonyManager.CALL_STATE_IDLE && mPlayerEngine != null) {
                    mPlayerEngine.pauseTrack();
                }
            }
        };
        // Stays registered until onDestroy passes LISTEN_NONE for the same listener.
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        // Starts the periodic refresh; the runnable reschedules itself, so it runs until removed
        // by the stop action or onDestroy.
        mHandler.postDelayed(updateWidgetRunnable, TimeUnit.SECONDS.toMillis(10));

        sInstance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        super.onStartCommand(intent, flags, startId);

        // A null intent or a null action skips every branch and only returns the start mode.
        if(intent != null) {
            final String action = intent.getAction();
            if(action != null) {
                Log.i(TAG, "Player Service onStart - "+action);

                // Stop pauses rather than stops the engine, removes the notification and ends the
                // refresh loop. stopSelfResult only stops the service if startId is the most
                // recent start, so a later queued command keeps it alive.
                if(action.equals("com.galbebex.sc_music.player.stop")) {
                    mPlayerEngine.pauseTrack();

                    mNotificationManager.cancel(PLAYING_NOTIFY_ID);

                    mHandler.removeCallbacks(updateWidgetRunnable);

                    stopSelfResult(startId);
                }
                else {
                    if(action.equals("com.galbebex.sc_music.player.toggle_play")) {
                        Log.i(TAG, "PLAYER ACTION_TOGGLE_PLAYBACK");
                        if(mPlayerEngine.isPlaying()) {
                            mPlayerEngine.pauseTrack();
                        }
                        else {
                            mPlayerEngine.playTrack();
                        }
                    }
                    else if(action.equals("com.galbebex.sc_music.player.play")) {
                        Log.i(TAG, "ACTION_PLAY");
                        mPlayerEngine.playTrack();
                    }
                    else if(action.equals("com.galbebex.sc_music.player.pause")) {
                        mPlayerEngine.pauseTrack();
                    }
                    else if(action.equals("com.galbebex.sc_music.player.next")) {
                        Log.i(TAG, "ACTION_NEXT");
                        mPlayerEngine.nextTrack(false);

                        updateWidget(true);
                    }
                    else if(action.equals("com.galbebex.sc_music.player.prev")) {
                        Log.i(TAG, "ACTION_PREV");
                        mPlayerEngine.prevTrack(false);

                        updateWidget(true);
                    }
                    else if(action.equals("com.galbebex.sc_music.player.skip_to")) {
                        Log.i(TAG, "ACTION_SKIP_TO");
                        // A missing extra gives 0, so a bare skip_to intent jumps to the first
                        // track.
                        int position = intent.getIntExtra("EXTRA_INDEX", 0);
                        getPlayerEngine().skipToTrack(position);
                    }
                    else if(action.equals("com.galbebex.sc_music.player.shuffle")) {
                        Log.i(TAG, "ACTION_SHUFFLE");

                        // Toggles only the shuffle part of the mode and keeps repeat: NORMAL
                        // becomes SHUFFLE and REPEAT becomes SHUFFLE_AND_REPEAT. Turning shuffle
                        // on also reorders the playlist and skips to index 0. Turning it off calls
                        // no playlist method here.
                        switch (getPlayerEngine().getPlaybackMode()) {
                            case NORMAL:
                                getPlayerEngine().setPlaybackMode(MyPlaylist.PlaylistPlaybackMode.SHUFFLE);
                                shufflePlaylist(true);
                                break;
                            case SHUFFLE:
                                getPlayerEngine().setPlaybackMode(MyPlaylist.PlaylistPlaybackMode.NORMAL);
                                break;
                            case REPEAT:
                                getPlayerEngine().setPlaybackMode(MyPlaylist.PlaylistPlaybackMode.SHUFFLE_AND_REPEAT);
                                shufflePlaylist(true);
                                break;
                            case SHUFFLE_AND_REPEAT:
                                getPlayerEngine().setPlaybackMode(MyPlaylist.PlaylistPlaybackMode.REPEAT);
                                break;
                        }

                        // Lets the player bar redraw its shuffle and repeat buttons for the new
                        // mode.
                        sendBroadcast(new Intent("com.galbebex.sc_music.ACTION_UPDATE_PLAYER_BAR"));
                    }
                    else if(action.equals("com.galbebex.sc_music.player.repeat")) {
                        Log.i(TAG, "ACTION_REPEAT");

                        // Toggles only the repeat part of the mode and keeps shuffle. The
                        // playlist's own repeat flag is set first, so the playlist flag and the
                        // engine mode agree.
                        switch (getPlayerEngine().getPlaybackMode()) {
                            case NORMAL:
                                setRepeat(true);
                                getPlayerEngine().setPlaybackMode(MyPlaylist.PlaylistPlaybackMode.REPEAT);
                                break;
                            case SHUFFLE:
                                setRepeat(true);
                                getPlayerEngine().setPlaybackMode(MyPlaylist.PlaylistPlaybackMode.SHUFFLE_AND_REPEAT);
                                break;
                            case REPEAT:
                                setRepeat(false);
                                getPlayerEngine().setPlaybackMode(MyPlaylist.PlaylistPlaybackMode.NORMAL);
                                break;
                            case SHUFFLE_AND_REPEAT:
                                setRepeat(false);
                                getPlayerEngine().setPlaybackMode(MyPlaylist.PlaylistPlaybackMode.SHUFFLE);
                                break;
                        }

                        sendBroadcast(new Intent("com.galbebex.sc_music.ACTION_UPDATE_PLAYER_BAR"));
                    }

                    // Every accepted action except stop ends here, so the service is re-promoted
                    // to foreground with a fresh notification; if no track is selected,
                    // updateWidget returns null and the service is not promoted.
                    Notification notification = updateWidget(true);
                    if(notification != null) {
                        startForeground(PLAYING_NOTIFY_ID, notification);
                    }
                }
            }
        }
        // If the system kills the service, it is not recreated until another explicit start intent
        // arrives.
        return START_NOT_STICKY;
    }

    /**
     * Does nothing when isActive is false or there is no playlist. Skipping to 0 after the shuffle
     * starts the first track of the new order.
     */
    private void shufflePlaylist(boolean isActive) {
        MyPlaylist pl = getPlayerEngine().getPlaylist();
        if(isActive && pl != null) {
            pl.shuffle();
            getPlayerEngine().skipToTrack(0);
        }
    }

    /**
     * Copies the repeat choice onto the playlist; with no playlist it does nothing.
     */
    private void setRepeat(boolean repeat) {
        MyPlaylist pl = getPlayerEngine().getPlaylist();
        if(pl != null) {
            pl.setRepeat(repeat);
        }
    }

    @Override
    public void onDestroy() {
        sInstance = null;
        Log.i(TAG, "Player Service onDestroy");
        // Runs while the local listener is still installed, so any stop event the engine raises
        // here reaches onTrackStop, which cancels the notification.
        mPlayerEngine.stopTrack();
        // Hands the listener slot back to the app-level listener, so the engine no longer holds
        // this service.
        mPlayerEngine.setListener(mRemoteEngineListener);
        // After this, getPlayerEngine returns null, so any later updateWidget call returns null
        // without building anything.
        mPlayerEngine = null;

        mHandler.removeCallbacks(updateWidgetRunnable);

        // Unregisters the call-state listener added in onCreate.
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);

        Log.i(TAG,"onDestroy()");
        super.onDestroy();
    }

    public MyPlayerEngine getPlayerEngine() {
        return mPlayerEngine;
    }

    /**
     * The context is ignored; this returns null whenever no service is alive.
     */
    public static MyPlayerService get(Context context) {
        return sInstance;
    }

    public static boolean hasInstance() {
        return sInstance != null;
    }

    /**
     * Builds the custom notification view. With a null track, only the themed icons are set, and
     * the title, time and every click action stay unset. The built notification, view and track
     * then go to the image helper together with the shared notification id.
     */
    public Notification createNotification(Track track) {
        Log.i("createNotification", "createNotification");
        RemoteViews notificationView = new RemoteViews(getPackageName(), R.layout.notify_player);

        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setPriority(Notification.PRIORITY_HIGH)
                .setContent(notificationView);

        //set theme
        notificationView.setImageViewResource(R.id.play, MyTheme.play);
        notificationView.setImageViewResource(R.id.next, MyTheme.next);
        notificationView.setImageViewResource(R.id.prev, MyTheme.prev);
        notificationView.setImageViewResource(R.id.playlist, MyTheme.playlist);
        notificationView.setImageViewResource(R.id.stop, MyTheme.stop);
        notificationView.setImageViewResource(R.id.shuffle, MyTheme.shuffle);
        notificationView.setImageViewResource(R.id.repeat, MyTheme.repeat);

        if(track != null) {
            notificationView.setTextViewText(R.id.title, track.getName());

            // Shows the track's total duration, formatted by MyUtils.secondsToString.
            notificationView.setTextViewText(R.id.time, MyUtils.secondsToString(track.getDurationInt()));

            Intent intent_shuffle = new Intent(this, MyPlayerService.class);
            intent_shuffle.setAction("com.galbebex.sc_music.player.shuffle");
            // All service intents share request code 0, yet they differ by action, so each button
            // gets its own PendingIntent; FLAG_UPDATE_CURRENT keeps earlier builds' buttons (the
            // widget's and a re-posted notification's) working on every rebuild.
            PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent_shuffle, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationView.setOnClickPendingIntent(R.id.shuffle, pendingIntent);

            Intent intent_repeat = new Intent(this, MyPlayerService.class);
            intent_repeat.setAction("com.galbebex.sc_music.player.repeat");
            pendingIntent = PendingIntent.getService(this, 0, intent_repeat, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationView.setOnClickPendingIntent(R.id.repeat, pendingIntent);

            Intent stopIntent = new Intent(this, MyPlayerService.class);
            stopIntent.setAction("com.galbebex.sc_music.player.stop");
            pendingIntent = PendingIntent.getService(this, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationView.setOnClickPendingIntent(R.id.stop, pendingIntent);

            Intent prevIntent = new Intent(this, MyPlayerService.class);
            prevIntent.setAction("com.galbebex.sc_music.player.prev");
            pendingIntent = PendingIntent.getService(this, 0, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationView.setOnClickPendingIntent(R.id.prev, pendingIntent);

            Intent nextIntent = new Intent(this, MyPlayerService.class);
            nextIntent.setAction("com.galbebex.sc_music.player.next");
            pendingIntent = PendingIntent.getService(this, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationView.setOnClickPendingIntent(R.id.next, pendingIntent);

            // Reuses the next intent object with a new action, so the play button's PendingIntent
            // is a separate one that sends toggle_play.
            nextIntent.setAction("com.galbebex.sc_music.player.toggle_play");
            pendingIntent = PendingIntent.getService(this, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationView.setOnClickPendingIntent(R.id.play, pendingIntent);


            Intent playlistIntent = new Intent(this, TracksListActivity.class);
            playlistIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Opens the track list; CLEAR_TOP drops activities above an existing instance of it.
            pendingIntent = PendingIntent.getActivity(this, 0, playlistIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationView.setOnClickPendingIntent(R.id.playlist, pendingIntent);

            Intent intent = new Intent(this, MainActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Flags of 0 mean an existing matching PendingIntent is returned unchanged instead of
            // having its extras replaced.
            pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
            notificationView.setOnClickPendingIntent(R.id.image, pendingIntent);

            // The icon reflects the engine state at build time; the ten-second loop and each
            // handled action rebuild it.
            if(getPlayerEngine().isPlaying()) {
                notificationView.setImageViewResource(R.id.play, MyTheme.pause);
            }
            else {
                notificationView.setImageViewResource(R.id.play, MyTheme.play);
            }

            // Each mode lights the icons for the parts it includes. For example,
            // SHUFFLE_AND_REPEAT shows both active icons and NORMAL shows neither.
            switch (getPlayerEngine().getPlaybackMode()) {
                case NORMAL:
                    notificationView.setImageViewResource(R.id.shuffle, MyTheme.shuffle);
                    notificationView.setImageViewResource(R.id.repeat, MyTheme.repeat);
                    break;
                case SHUFFLE:
                    notificationView.setImageViewResource(R.id.shuffle, MyTheme.shuffleActiveWhite);
                    notificationView.setImageViewResource(R.id.repeat, MyTheme.repeat);
                    break;
                case REPEAT:
                    notificationView.setImageViewResource(R.id.shuffle, MyTheme.shuffle);
                    notificationView.setImageViewResource(R.id.repeat, MyTheme.repeatActiveWhite);
                    break;
                case SHUFFLE_AND_REPEAT:
                    notificationView.setImageViewResource(R.id.shuffle, MyTheme.shuffleActiveWhite);
                    notificationView.setImageViewResource(R.id.repeat, MyTheme.repeatActiveWhite);
                    break;
            }
        }

        // Built before the thumbnail step, because the helper receives the finished notification
        // together with its view.
        Notification not = mNotifyBuilder.build();

        mMyImageUtil.setThumbNotification(PLAYING_NOTIFY_ID, not, notificationView, track);
        return not;
    }

    /**
     * Relays engine callbacks to the app-level listener. Only onTrackChanged and onTrackStop add
     * work of their own: the first stores the track and rebuilds the notification, and the second
     * removes the notification.
     */
    private MyPlayerEngineListener mLocalEngineListener = new MyPlayerEngineListener() {
        @Override
        public void onTrackBuffering(int percent) {
            if(mRemoteEngineListener != null) {
                mRemoteEngineListener.onTrackBuffering(percent);
            }
        }

        @Override
        public void onTrackChanged(Track track) {
            mCurrentTrack = track;
            // Keeps the app object's current track in step with this service's copy before the app
            // listener is told.
            mApp.setmCurrentTrack(mCurrentTrack);

            if(mRemoteEngineListener != null) {
                mRemoteEngineListener.onTrackChanged(track);
            }

            Log.i("onTrackChanged()", "");
            // Passes true so the list also gets the playing-row broadcast for the new track.
            updateWidget(true);
        }

        @Override
        public void onTrackProgress(int seconds) {
            if(mRemoteEngineListener != null) {
                mRemoteEngineListener.onTrackProgress(seconds);
            }
        }

        @Override
        public void onTrackStop() {
            // Cancels the notification before forwarding; a later rebuild from the loop or an
            // action posts it again if a track is still selected.
            mNotificationManager.cancel(PLAYING_NOTIFY_ID);

            if(mRemoteEngineListener != null) {
                mRemoteEngineListener.onTrackStop();
            }
        }

        @Override
        public boolean onTrackStart() {
            // With no app listener, the start is accepted; otherwise the app listener's answer is
            // logged and returned unchanged to the engine.
            boolean result = true;
            if(mRemoteEngineListener != null) {
                result = mRemoteEngineListener.onTrackStart();
            }

            if(result) {
                Log.i(TAG, "onTrackStart()");
            }

            return result;
        }

        @Override
        public void onTrackPause() {
            if(mRemoteEngineListener != null) {
                mRemoteEngineListener.onTrackPause();
            }
        }

        @Override
        public void onTrackStreamError() {
            if(mRemoteEngineListener != null) {
                mRemoteEngineListener.onTrackStreamError();
            }
        }
    };

    /**
     * Sends the widget update broadcast straight to PlayerWidget. The id array has one element,
     * left at the int default of 0.
     */
    private void updateBigWidget() {
        Intent intent = new Intent(MyPlayerService.this, PlayerWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // Pass an id array via EXTRA_APPWIDGET_IDS to trigger the widget update
        int[] ids = new int[1];
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);
    }

    /**
     * Passes false so the periodic refresh rebuilds the notification and widget without the
     * playing-row broadcast.
     */
    private Runnable updateWidgetRunnable = new Runnable() {
        @Override
        public void run() {
            updateWidget(false);

            Log.i("updateWidget()", "updateWidget()");
            // repeat every ten seconds
            mHandler.postDelayed(this, TimeUnit.SECONDS.toMillis(10));
        }
    };

    /**
     * Returns null when there is no engine, no playlist or no selected track; in those cases
     * nothing is posted and the widgets are not touched.
     */
    private Notification updateWidget(boolean isUpdateRow) {

        // The notification, the widget update and the optional row broadcast all happen only when
        // engine, playlist and selected track are all present.
        MyPlayerEngine playerEngine = getPlayerEngine();
        Notification notification;

        if(playerEngine == null) {
            notification = null;
        }
        else {
            MyPlaylist playlist = playerEngine.getPlaylist();
            if(playlist == null) {
                notification = null;
            }
            else {
                Track track = playlist.getSelectedTrack();
                if(track == null) {
                    notification = null;
                }
                else {
                    notification = createNotification(track);
                    // Posting with the shared id replaces the existing notification, including the
                    // one used for startForeground.
                    mNotificationManager.notify(PLAYING_NOTIFY_ID, notification);

                    updateBigWidget();

                    if(isUpdateRow) {
                        // Sent only when the caller asks; the track change, next, prev and action
                        // paths ask, and the timer does not.
                        sendBroadcast(new Intent("com.galbebex.sc_music.ACTION_UPDATE_PLAYING_ROW"));
                    }
                }
            }
        }

        return notification;
    }
}
