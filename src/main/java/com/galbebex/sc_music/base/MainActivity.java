/*
 * Runs at launch without setting a layout. It builds a playlist from MediaStore audio only when
 * the shared engine has none, starts TracksListActivity and finishes. readMusic asks for entries
 * flagged as music, sorted by title. It turns each row into a Track that holds a whole-second
 * length, a content Uri for the audio and one for its album art.
 */
package com.galbebex.sc_music.base;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.galbebex.sc_music.app.MyApp;
import com.galbebex.sc_music.layout.TracksListActivity;
import com.galbebex.sc_music.model.Track;
import com.galbebex.sc_music.player_music.MyPlayerEngine;
import com.galbebex.sc_music.player_music.MyPlaylist;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: reads the phone's music into the engine's playlist, then opens the tracks list.
 */
public class MainActivity extends Activity {

    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MyPlayerEngine playerEngine = MyApp.getInstance().getPlayerEngine();
        // Checked so that a later launch keeps the open playlist, with its order and selection,
        // instead of reading the music again.
        if(playerEngine.getPlaylist() == null) {
            playerEngine.openPlaylist(readMusic());
        }

        startActivity(new Intent(this, TracksListActivity.class));
        // Finishing takes this activity off the back stack, so Back from the list does not return
        // here.
        finish();
    }

    private MyPlaylist readMusic() {
        List<Track> tracks = new ArrayList<>();
        String[] projection = {
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ALBUM_ID
        };
        // Rows whose IS_MUSIC is 0 are left out. Columns come back in projection order, which the
        // indexes 0 to 3 below rely on.
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection, MediaStore.Audio.Media.IS_MUSIC + " != ?", new String[] {"0"},
                MediaStore.Audio.Media.TITLE);
        if(cursor != null) {
            try {
                while(cursor.moveToNext()) {
                    // Duration is in milliseconds and integer division keeps whole seconds: 183000
                    // becomes 183, shown as 3:03. Album id 3 gives the art Uri ending in
                    // /albumart/3.
                    tracks.add(new Track(cursor.getString(0), (int) (cursor.getLong(1) / 1000),
                            ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(2)),
                            ContentUris.withAppendedId(ALBUM_ART_URI, cursor.getLong(3))));
                }
            } finally {
                cursor.close();
            }
        }
        // An empty list still yields a playlist, so getPlaylist() is no longer null and the list
        // shows zero rows.
        return new MyPlaylist(tracks);
    }
}
