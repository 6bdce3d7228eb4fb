/*
 * Shows one row per playlist track, holding the name and its m:ss length. The rows are rebuilt
 * from the shared engine on every resume and on each playing-row broadcast while the screen is in
 * front. A click does not play directly: it sends the row position to MyPlayerService as a skip_to
 * start command. The checked row is the one that holds MyApp's current track.
 */
package com.galbebex.sc_music.layout;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.galbebex.sc_music.app.MyApp;
import com.galbebex.sc_music.model.Track;
import com.galbebex.sc_music.player_music.MyPlayerService;
import com.galbebex.sc_music.player_music.MyPlaylist;
import com.galbebex.sc_music.util.MyUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The engine's playlist, with the current track's row marked; a tap plays that track.
 */
public class TracksListActivity extends ListActivity {

    private final BroadcastReceiver mPlayingRowReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showTracks();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Single choice lets setItemChecked highlight one row, and the activated row layout used
        // below draws that highlight.
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so broadcasts sent while the screen is
        // hidden are missed. The showTracks call on resume catches up.
        registerReceiver(mPlayingRowReceiver, new IntentFilter("com.galbebex.sc_music.ACTION_UPDATE_PLAYING_ROW"));
        showTracks();
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume. Unregistering a receiver that is not registered
        // throws.
        unregisterReceiver(mPlayingRowReceiver);
        super.onPause();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent(this, MyPlayerService.class);
        intent.setAction("com.galbebex.sc_music.player.skip_to");
        // The position equals the playlist index because rows are built in playlist order.
        intent.putExtra("EXTRA_INDEX", position);
        startService(intent);
    }

    private void showTracks() {
        MyPlaylist playlist = MyApp.getInstance().getPlayerEngine().getPlaylist();
        // A null playlist shows an empty list instead of failing.
        List<Track> tracks = playlist == null ? new ArrayList<Track>() : playlist.getTracks();
        List<String> rows = new ArrayList<>();
        for(Track track : tracks) {
            rows.add(track.getName() + "  " + MyUtils.secondsToString(track.getDurationInt()));
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, rows));

        // Track does not override equals, so indexOf finds the row holding the same Track object.
        // A result of -1, when there is no current track or it belongs to another list, leaves no
        // row checked.
        int playing = tracks.indexOf(MyApp.getInstance().getmCurrentTrack());
        if(playing >= 0) {
            getListView().setItemChecked(playing, true);
        }
    }
}
