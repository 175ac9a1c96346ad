/*
 * Writes library JSON straight into the library.json file that Sync keeps and loads it through
 * Library.load, checking which songs count, their order and parsed fields, how playlists are
 * filtered, the recent list and word search.
 */
package de.pelnoto.app;

import static de.pelnoto.app.Host.app;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How the cached library JSON becomes songs, playlists, recent songs and search hits. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    static Library cached(String json) throws Exception {
        Files.write(new File(app().getFilesDir(), "library.json").toPath(), json.getBytes("UTF-8"));
        return Library.load(app());
    }

    static JSONObject song(String id, String state, double added, double played) throws Exception {
        return new JSONObject().put("id", id).put("state", state).put("added", added).put("last_played", played)
            .put("title", "Lied " + id).put("channel", "Chor").put("duration", "1:02:03");
    }

    @Test public void readySongsNewestFirstPlaylistsOfKnownSongs() throws Exception {
        // Only a, c and d count: b is pending and one entry has an empty id; d has no added time,
        // so it sorts behind c (3) and a (1.5).
        JSONArray songs = new JSONArray().put(song("a", "ready", 1.5, 0)).put(song("b", "pending", 9, 0))
            .put(song("", "ready", 8, 0)).put(song("c", "ready", 3, 0)).put(new JSONObject().put("id", "d").put("state", "ready"));
        JSONArray lists = new JSONArray()
            .put(new JSONObject().put("id", "1").put("ids", new JSONArray().put("b").put("c").put("a")))
            .put(new JSONObject().put("id", "2").put("name", "Leer").put("ids", new JSONArray().put("b")));
        Library lib = cached(new JSONObject().put("results", songs).put("playlists", lists).toString());
        assertEquals(List.of("c", "a", "d"), lib.allIds());
        // 1:02:03 is 3600 + 120 + 3 = 3723 s, held in milliseconds; added 1.5 becomes 1500 the
        // same way, and d's missing title falls back to its id.
        assertEquals(3723000, lib.byId.get("a").durMs);
        assertEquals(1500, lib.byId.get("a").added);
        assertEquals("d", lib.byId.get("d").title);
        // Playlist 1 has no name and gets "Playlist"; its ids keep their order minus b, which is
        // not a counted song, while playlist 2 holds only b and is dropped.
        assertEquals(1, lib.playlists.size());
        assertEquals("Playlist", lib.playlist("1").name);
        assertEquals(List.of("c", "a"), lib.playlist("1").ids);
        assertEquals(0, Library.secs("3:xx"));
        assertTrue(cached("<html>").songs.isEmpty());
    }

    @Test public void recentKeepsThirtyPlayedAndSearchNeedsEveryWord() throws Exception {
        JSONArray songs = new JSONArray();
        for (int i = 0; i < 32; i++) songs.put(song("s" + i, "ready", i, i));   // s0 never played
        Library lib = cached(new JSONObject().put("results", songs).toString());
        List<String> want = new ArrayList<>();
        for (int i = 31; i >= 2; i--) want.add("s" + i);
        // Songs s1 to s31 have a play time and s0 has none; the list keeps the thirty latest, s31
        // down to s2, so s1 falls off.
        assertEquals(want, lib.recentIds());
        // Case and extra spaces are ignored and every word must match: chor and lied fit every
        // song but s17 fits only one; a query of a blank alone returns all 32.
        assertEquals(List.of("s17"), lib.search("  CHOR  lied S17 "));
        assertTrue(lib.search("chor abend").isEmpty());
        assertEquals(32, lib.search(" ").size());
    }
}
