/*
 * Checks MyPlaylist.move at the list's edges: an empty list never moves, and stepping back from
 * the first track fails unless repeat is on, which wraps to the last.
 */
package com.galbebex.sc_music.player_music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galbebex.sc_music.model.Track;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

public class MyPlaylistTest {

    @Test
    public void movesStopAtTheEndsAndWrapOnlyWithRepeat() {
        MyPlaylist empty = new MyPlaylist(new ArrayList<Track>());
        // Repeat is on, so only the empty list can make this move fail.
        empty.setRepeat(true);
        assertFalse(empty.move(1));
        assertNull(empty.getSelectedTrack());

        Track a = new Track("a", 1, null, null);
        Track b = new Track("b", 1, null, null);
        MyPlaylist playlist = new MyPlaylist(new ArrayList<>(Arrays.asList(a, b)));
        // A new playlist starts on its first track, so -1 runs off the start.
        assertFalse(playlist.move(-1));
        assertEquals(a, playlist.getSelectedTrack());
        playlist.setRepeat(true);
        assertTrue(playlist.move(-1));
        assertEquals(b, playlist.getSelectedTrack());
    }
}
