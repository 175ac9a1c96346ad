/*
 * Turns the cached JSON from the last sync into a song list, an ID index and playlists, and
 * answers list, recent and search queries over them. load fills everything, and the other methods
 * only read it. Playlists are built after byId so they can drop IDs of songs that were skipped. A
 * parse error ends loading but keeps whatever was already added.
 */
package de.pelnoto.app;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lädt die Songliste aus dem Cache des letzten Abgleichs. Übernommen werden
 * nur Einträge mit state "ready"; Playlists behalten nur bekannte IDs.
 */
class Library {
    static class Song {
        String id, title, channel;
        long durMs, added, lastPlayed;   // added/lastPlayed in Millisekunden (epoch)
    }

    static class Playlist {
        String id, name;
        List<String> ids = new ArrayList<>();
    }

    /**
     * songs and byId hold the same Song objects, and after load songs is sorted newest-added
     * first.
     */
    final List<Song> songs = new ArrayList<>();
    final Map<String, Song> byId = new HashMap<>();
    final List<Playlist> playlists = new ArrayList<>();

    static Library load(Context ctx) {
        Library lib = new Library();
        try {
            byte[] raw = Sync.readCache(ctx);
            if (raw == null) return lib;
            JSONObject root = new JSONObject(new String(raw, StandardCharsets.UTF_8));
            JSONArray res = root.optJSONArray("results");
            for (int i = 0; res != null && i < res.length(); i++) {
                JSONObject s = res.optJSONObject(i);
                if (s == null || !"ready".equals(s.optString("state"))) continue;
                Song song = new Song();
                song.id = s.optString("id");
                song.title = s.optString("title", song.id);
                song.channel = s.optString("channel", "");
                // Duration text becomes milliseconds, e.g. "3:25" gives 205 s and 205000 ms. added
                // and last_played arrive as possibly fractional seconds and are scaled to
                // milliseconds.
                song.durMs = secs(s.optString("duration", "")) * 1000;
                song.added = (long) (s.optDouble("added", 0) * 1000);
                song.lastPlayed = (long) (s.optDouble("last_played", 0) * 1000);
                // The ID check comes after parsing, so an entry without id is dropped. A later
                // entry with the same ID is appended to songs again but replaces the earlier one
                // in byId.
                if (song.id.isEmpty()) continue;
                lib.songs.add(song);
                lib.byId.put(song.id, song);
            }
            // Neueste zuerst: zuletzt hinzugefügt → oben.
            Collections.sort(lib.songs, (x, y) -> Long.compare(y.added, x.added));

            JSONArray pls = root.optJSONArray("playlists");
            for (int i = 0; pls != null && i < pls.length(); i++) {
                JSONObject p = pls.optJSONObject(i);
                if (p == null) continue;
                Playlist pl = new Playlist();
                pl.id = p.optString("id");
                pl.name = p.optString("name", "Playlist");
                JSONArray ids = p.optJSONArray("ids");
                // IDs unknown to byId are filtered out, and a playlist left empty is not kept at
                // all.
                for (int j = 0; ids != null && j < ids.length(); j++)
                    if (lib.byId.containsKey(ids.optString(j)))
                        pl.ids.add(ids.optString(j));
                if (!pl.ids.isEmpty()) lib.playlists.add(pl);
            }
        } catch (Exception e) { /* leere oder unlesbare Liste → leere Bücherei */ }
        return lib;
    }

    /** "h:mm:ss" bzw. "m:ss" in Sekunden; unlesbar → 0. */
    static long secs(String t) {
        // Each colon-separated part multiplies the running total by 60, so "1:02:03" gives
        // (1*60+2)*60+3 = 3723. Any non-numeric part, e.g. "3:xx", makes the whole value 0.
        long s = 0;
        for (String part : t.split(":"))
            try { s = s * 60 + Long.parseLong(part.trim()); } catch (NumberFormatException e) { return 0; }
        return s;
    }

    List<String> allIds() {
        List<String> ids = new ArrayList<>();
        for (Song s : songs) ids.add(s.id);
        return ids;
    }

    /** „Zuletzt gehört“: Höreinträge nach last_played, max. 30. */
    List<String> recentIds() {
        List<Song> rec = new ArrayList<>();
        // Only songs with lastPlayed above zero are kept, then sorted most recent first and cut to
        // 30.
        for (Song s : songs) if (s.lastPlayed > 0) rec.add(s);
        Collections.sort(rec, (x, y) -> Long.compare(y.lastPlayed, x.lastPlayed));
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < rec.size() && i < 30; i++) ids.add(rec.get(i).id);
        return ids;
    }

    Playlist playlist(String id) {
        for (Playlist p : playlists) if (p.id.equals(id)) return p;
        return null;
    }

    /** Suche: jedes Wort muss in Titel oder Kanal stehen. */
    List<String> search(String q) {
        List<String> hit = new ArrayList<>();
        if (q == null) return hit;
        // A blank query trims to one empty word, which the isEmpty check skips, so it matches
        // every song.
        String[] words = q.toLowerCase(Locale.GERMAN).trim().split("\\s+");
        for (Song s : songs) {
            // Words contain no whitespace and are joined here by a space, so a word can never
            // match across the title/channel boundary.
            String h = (s.title + " " + s.channel).toLowerCase(Locale.GERMAN);
            boolean all = true;
            for (String w : words) if (!w.isEmpty() && !h.contains(w)) { all = false; break; }
            if (all) hit.add(s.id);
        }
        return hit;
    }
}
