/*
 * Shared helpers and two launch checks. addPhoneMusic fakes the media store and the media player.
 * launch runs MainActivity and then builds the activity it started, so both test classes take the
 * same path the app takes at start. Rows are printed before the asserts to give a readable trace.
 */
package com.galbebex.sc_music;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore.Audio.Media;
import android.widget.ListView;

import com.galbebex.sc_music.base.MainActivity;
import com.galbebex.sc_music.layout.TracksListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;

/**
 * The start: plays the phone's part (three tracks in MediaStore and the media player), launches
 * MainActivity as the launcher does and prints the rows of the tracks list.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static final String[] NAMES = {"Alpha", "Bravo", "Charlie"};

    static Uri artUri(int index) {
        // Matches what MainActivity builds by appending the album id, so index i maps to album i +
        // 1.
        return Uri.parse("content://media/external/audio/albumart/" + (index + 1));
    }

    /**
     * Track i lasts (i + 1) * 61 seconds; its album, i + 1, has an empty art stream. Returns the tracks' Uris.
     */
    static Uri[] addPhoneMusic() {
        Application app = RuntimeEnvironment.getApplication();
        Uri[] uris = new Uri[NAMES.length];
        for(int i = 0; i < NAMES.length; i++) {
            ContentValues values = new ContentValues();
            values.put(Media.TITLE, NAMES[i]);
            // Stored in milliseconds: 61000, 122000 and 183000, read back as 61, 122 and 183
            // seconds.
            values.put(Media.DURATION, (i + 1) * 61000);
            values.put(Media.ALBUM_ID, i + 1);
            // A value of 1 passes MainActivity's IS_MUSIC != 0 filter.
            values.put(Media.IS_MUSIC, 1);
            // The stream-error test relies on these Uris matching the ones MainActivity builds
            // from each row id.
            uris[i] = app.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
            // Empty art decodes to no bitmap, so notifications keep their placeholder unless a
            // test registers real art.
            shadowOf(app.getContentResolver()).registerInputStream(artUri(i), new ByteArrayInputStream(new byte[0]));
            // Gives the shadow player media for this Uri, with the same length as the stored
            // duration, so it can prepare and complete.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uris[i]), new ShadowMediaPlayer.MediaInfo((i + 1) * 61000, 0));
        }
        return uris;
    }

    /** Launches MainActivity as the launcher does and opens the screen it starts. */
    static TracksListActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs through resume, so MainActivity fills the playlist and starts the list
        // before finishing.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // The intent MainActivity started for TracksListActivity.
        Intent next = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(TracksListActivity.class, next).setup().get();
    }

    @Test
    public void launcherListsThePhonesMusic() {
        addPhoneMusic();
        ListView list = launch().getListView();
        for(int i = 0; i < list.getCount(); i++) {
            System.out.println(list.getItemAtPosition(i));
        }
        assertEquals(3, list.getCount());
        // Two spaces separate the name from the m:ss length. Sorting by title puts Alpha first and
        // Charlie last.
        assertEquals("Alpha  1:01", list.getItemAtPosition(0));
        assertEquals("Charlie  3:03", list.getItemAtPosition(2));
    }

    @Test
    public void noMusicGivesAnEmptyList() {
        // Without addPhoneMusic the query finds no rows, so the playlist is empty and so is the
        // list.
        assertEquals(0, launch().getListView().getCount());
    }
}
