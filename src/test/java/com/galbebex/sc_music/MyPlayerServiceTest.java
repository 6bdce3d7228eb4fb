/*
 * Each test starts from three fake MediaStore tracks loaded through the real launcher: Alpha
 * lasting 61 s, Bravo 122 s and Charlie 183 s. It then sends actions to MyPlayerService as start
 * commands and idles the main looper so posted work runs. Assertions read the shared engine and
 * MyApp. They also inflate the posted notification's RemoteViews, so icons and texts are checked
 * as displayed. Track ends and the ten-second refresh are reached by advancing the main looper's
 * clock.
 */
package com.galbebex.sc_music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galbebex.sc_music.app.MyApp;
import com.galbebex.sc_music.app.MyTheme;
import com.galbebex.sc_music.base.MainActivity;
import com.galbebex.sc_music.layout.TracksListActivity;
import com.galbebex.sc_music.model.Track;
import com.galbebex.sc_music.player_music.MyPlayerEngine;
import com.galbebex.sc_music.player_music.MyPlayerService;
import com.galbebex.sc_music.player_music.MyPlaylist.PlaylistPlaybackMode;
import com.galbebex.sc_music.views.PlayerWidget;
import com.suaifredom.itubemp3.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The player: the launcher reads the phone's music, then actions reach the service. */
@RunWith(RobolectricTestRunner.class)
public class MyPlayerServiceTest {

    private Application app;
    private Uri[] uris;
    private TracksListActivity list;
    private ServiceController<MyPlayerService> controller;
    private MyPlayerEngine engine;
    /**
     * Raised before each command, so every start gets a new id.
     */
    private int startId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        uris = StartTest.addPhoneMusic();
        list = StartTest.launch();
        // create() only runs onCreate. Each action then arrives through startCommand, as after
        // startService.
        controller = Robolectric.buildService(MyPlayerService.class).create();
        // The shared engine already holds the playlist the launcher read in this test.
        engine = MyApp.getInstance().getPlayerEngine();
    }

    private void start(Intent intent) {
        controller.withIntent(intent).startCommand(0, ++startId);
        // Runs work the command posted to the main thread before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent intent(String action) {
        return new Intent(app, MyPlayerService.class).setAction("com.galbebex.sc_music.player." + action);
    }

    private void send(String action) {
        start(intent(action));
    }

    private void skipTo(int index) {
        start(intent("skip_to").putExtra("EXTRA_INDEX", index));
    }

    private String playing() {
        // Reads the playlist selection, so moves show even when nothing started playing.
        return engine.getPlaylist().getSelectedTrack().getName();
    }

    private void idleFor(int seconds) {
        // Fires callbacks that fall due, such as progress ticks and track completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private Notification posted() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when nothing with that id is posted, which several tests assert.
        return shadowOf(manager).getNotification(MyPlayerService.PLAYING_NOTIFY_ID);
    }

    /** The posted notification's view as the phone shows it. */
    private View shown() {
        // Inflating into real views resolves the icons and texts set through RemoteViews.
        return posted().contentView.apply(app, new FrameLayout(app));
    }

    private int icon(View view, int id) {
        // Gives the drawable's resource id, which is compared with MyTheme fields.
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void playPauseAndToggle() {
        send("play");
        assertTrue(engine.isPlaying());
        assertEquals("Alpha", MyApp.getInstance().getmCurrentTrack().getName());
        // While playing, the play button shows the pause icon.
        assertEquals(MyTheme.pause, icon(shown(), R.id.play));
        send("pause");
        assertFalse(engine.isPlaying());
        send("toggle_play");
        assertTrue(engine.isPlaying());
        send("toggle_play");
        assertFalse(engine.isPlaying());
    }

    @Test
    public void withoutAPlaylistActionsPromoteNothing() {
        // With a null playlist, openSelectedTrack returns early, so nothing plays.
        engine.openPlaylist(null);
        send("repeat");
        send("play");
        // The service is expected never to become a foreground service here.
        assertNull(shadowOf(controller.get()).getLastForegroundNotification());
    }

    @Test
    public void nextPrevAndTrackEnds() {
        send("play");
        // Alpha lasts 61 s, so 62 s passes its end and completion moves on to Bravo.
        idleFor(62);
        assertEquals("Bravo", playing());
        send("prev");
        // This second prev is at index 0 without repeat, so the move fails and, being manual,
        // leaves Alpha selected.
        send("prev");
        assertEquals("Alpha", playing());
        skipTo(2);
        // Next from the last track without repeat is manual, so Charlie keeps playing.
        send("next");
        assertEquals("Charlie", playing());
        assertTrue(engine.isPlaying());
        // Charlie lasts 183 s. Its completion tries to move past the end automatically, which
        // stops playback.
        idleFor(184);
        assertFalse(engine.isPlaying());
        // The notification is expected to be gone once playback has stopped.
        assertNull(posted());
    }

    @Test
    public void skipToGoesToTheIndexOrTheFirstTrack() {
        skipTo(2);
        assertEquals("Charlie", playing());
        assertTrue(engine.isPlaying());
        // Without EXTRA_INDEX the service is expected to skip to index 0.
        send("skip_to");
        assertEquals("Alpha", playing());
    }

    @Test
    public void shuffleReordersAndJumpsToTheFirstThenTurnsOff() {
        List<Track> tracks = engine.getPlaylist().getTracks();
        List<Track> before = new ArrayList<>(tracks);
        // Three tracks keep their order in one shuffle of six, so shuffle until they move.
        for(int i = 0; i < 20 && tracks.equals(before); i++) {
            skipTo(2);
            // Clearing the current track makes the next assertions pass only if shuffle sets it
            // again itself.
            MyApp.getInstance().setmCurrentTrack(null);
            send("shuffle");
            assertEquals(PlaylistPlaybackMode.SHUFFLE, engine.getPlaybackMode());
            // The first track of the new order becomes current.
            assertEquals(tracks.get(0), MyApp.getInstance().getmCurrentTrack());
            assertEquals(MyTheme.shuffleActiveWhite, icon(shown(), R.id.shuffle));
            List<Track> order = new ArrayList<>(tracks);
            send("shuffle");
            assertEquals(PlaylistPlaybackMode.NORMAL, engine.getPlaybackMode());
            // Turning shuffle off keeps the shuffled order instead of restoring the old one.
            assertEquals(order, tracks);
            assertEquals(MyTheme.shuffle, icon(shown(), R.id.shuffle));
        }
        // Twenty unchanged shuffles in a row have a chance of (1/6)^20.
        assertNotEquals(before, tracks);
    }

    @Test
    public void repeatWrapsAfterTheLastTrackUntilTurnedOff() {
        send("repeat");
        assertEquals(MyTheme.repeatActiveWhite, icon(shown(), R.id.repeat));
        skipTo(2);
        // With repeat on, index 3 wraps to (3 + 3) % 3 = 0, so next from Charlie reaches Alpha.
        send("next");
        assertEquals("Alpha", playing());
        send("repeat");
        assertEquals(PlaylistPlaybackMode.NORMAL, engine.getPlaybackMode());
        assertEquals(MyTheme.repeat, icon(shown(), R.id.repeat));
    }

    @Test
    public void stopPausesRemovesTheNotificationAndStops() {
        send("play");
        send("stop");
        assertFalse(engine.isPlaying());
        assertNull(posted());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // Eleven seconds covers one ten-second refresh, which must not bring the notification
        // back.
        idleFor(11);
        assertNull(posted());
    }

    @Test
    public void ringingCallPauses() {
        send("play");
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The test expects a ringing phone to pause playback.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(engine.isPlaying());
    }

    @Test
    public void streamErrorIsToldToThePerson() {
        // Makes the media player fail on Bravo's Uri with an IOException, which openSelectedTrack
        // catches before storing a player.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, uris[1]), new IOException("gone"));
        skipTo(1);
        assertFalse(engine.isPlaying());
        assertEquals(app.getString(R.string.stream_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshRepostsEveryTenSecondsUntilDestroyStopsTheTrack() {
        send("play");
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        idleFor(10);
        assertNotNull(posted());
        // Destroying the service is expected to stop the track and remove the notification.
        controller.destroy();
        assertFalse(engine.isPlaying());
        assertNull(posted());
    }

    @Test
    public void tappingARowPlaysItAndMarksIt() {
        // The click runs onListItemClick, which only records a service start, so the test delivers
        // that intent itself.
        shadowOf(list.getListView()).performItemClick(1);
        start(shadowOf(list).getNextStartedService());
        View view = shown();
        assertEquals("Bravo", text(view, R.id.title));
        // Bravo's 122000 ms become 122 s, shown as 2:02.
        assertEquals("2:02", text(view, R.id.time));
        // The tapped row is expected to be marked as playing.
        assertEquals(1, list.getListView().getCheckedItemPosition());
    }

    @Test
    public void notificationButtonsCarryTheirActions() {
        send("play");
        View view = shown();
        int[] buttons = {R.id.prev, R.id.play, R.id.shuffle, R.id.repeat, R.id.stop};
        // Parallel to buttons: buttons[i] must send actions[i].
        String[] actions = {"prev", "toggle_play", "shuffle", "repeat", "stop"};
        for(int i = 0; i < buttons.length; i++) {
            // The click fires the button's pending intent, and the shadow application records the
            // service start.
            view.findViewById(buttons[i]).performClick();
            assertEquals("com.galbebex.sc_music.player." + actions[i], shadowOf(app).getNextStartedService().getAction());
        }
        view.findViewById(R.id.playlist).performClick();
        assertEquals(TracksListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        view.findViewById(R.id.image).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void albumArtLandsInThePostedNotification() throws InterruptedException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 5 by 7 PNG replaces the empty art stream registered for Alpha, so decoding
        // succeeds.
        Bitmap.createBitmap(5, 7, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(app.getContentResolver()).registerInputStream(StartTest.artUri(0), new ByteArrayInputStream(png.toByteArray()));
        send("play");
        // Art is decoded on MyImageUtil's worker thread, so the test waits up to about 2 s. Each
        // idle runs the update the worker posted to the main looper.
        for(int i = 0; i < 200 && artWidth() != 5; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(5, artWidth());
    }

    private int artWidth() {
        ImageView image = shown().findViewById(R.id.image);
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void widgetShowsThePlayingTrack() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // Uses the notification layout, so the same view ids exist in the widget.
        int id = shadowOf(widgets).createWidget(PlayerWidget.class, R.layout.notify_player);
        skipTo(2);
        // The widget is expected to show the track the skip selected.
        assertEquals("Charlie", text(shadowOf(widgets).getViewFor(id), R.id.title));
    }
}
