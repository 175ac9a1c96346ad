/*
 * The app's offline store and its sync with the server. Songs, covers, wallpapers, the start page
 * and the library JSON live under the app's files dir, where offlineAnswer, NativePlayer,
 * PlaybackService, CoverProvider and Library read them. A pass uploads waiting voice notes, then
 * fetches the library and whatever it lists that is not stored yet; a failed item is skipped and
 * tried again on the next pass. Every request carries the server's session cookie.
 */
package de.pelnoto.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.CookieManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/** Offline-Speicher der App und Abgleich mit dem Server. */
class Sync {
    /** Ein Abgleich läuft gerade. */
    static volatile boolean running = false;

    /** Cover-Host, den offlineAnswer aus dem lokalen Speicher beantwortet. */
    static final String COVERS = "https://i.ytimg.com/";

    private static final Object NOTES = new Object();

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("pelnoto", Context.MODE_PRIVATE);
    }

    private static String server(Context c) { return prefs(c).getString("server", MainActivity.HOME); }

    // ---------- Dateien ----------

    private static File folder(Context c, String name) {
        File d = new File(c.getFilesDir(), name);
        if (!d.exists()) d.mkdirs();
        return d;
    }

    static File dir(Context c) { return folder(c, "songs"); }
    static File song(Context c, String id) { return new File(dir(c), id + ".mp3"); }
    static File cover(Context c, String id) { return new File(folder(c, "covers"), id + ".jpg"); }
    static File coverBig(Context c, String id) { return new File(folder(c, "covers"), id + "_big.jpg"); }
    static File wallpaper(Context c, String id) { return new File(folder(c, "wallpapers"), id + ".jpg"); }
    static File pageFile(Context c) { return new File(c.getFilesDir(), "start.html"); }
    private static File cacheFile(Context c) { return new File(c.getFilesDir(), "library.json"); }

    /** Die zwischengespeicherte Bibliothek, oder null, wenn keine da ist. */
    static byte[] readCache(Context c) {
        try { File f = cacheFile(c); return f.exists() ? Files.readAllBytes(f.toPath()) : null; }
        catch (Exception e) { return null; }
    }

    static boolean online(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo n = cm == null ? null : cm.getActiveNetworkInfo();
        return n != null && n.isConnected();
    }

    /** Sitzungs-Cookie des Servers; gemerkt, falls die WebView keins hat. Nie null. */
    static String cookie(Context c) {
        String ck = null;
        try { ck = CookieManager.getInstance().getCookie(server(c)); } catch (Exception ignored) {}
        if (ck == null || ck.isEmpty()) return prefs(c).getString("cookie", "");
        prefs(c).edit().putString("cookie", ck).apply();
        return ck;
    }

    // ---------- Abgleich ----------

    /** Startet einen Abgleich im Hintergrund, außer es läuft schon einer. */
    static void background(Context ctx) {
        final Context app = ctx.getApplicationContext();
        if (!running) new Thread(() -> run(app), "pelnoto-sync").start();
    }

    /** Ein Abgleich auf dem aufrufenden Thread; kehrt sofort zurück, wenn schon einer läuft. */
    static void run(Context c) {
        synchronized (Sync.class) { if (running) return; running = true; }
        try { if (online(c)) pass(c); } finally { running = false; }
    }

    private static void pass(Context c) {
        uploadNotes(c);
        String base = server(c);
        String covers = prefs(c).getString("covers", COVERS);
        byte[] raw = get(c, base + "api/library");
        JSONObject root = raw == null ? null : parse(raw);
        if (root != null) {
            try { write(raw, cacheFile(c)); } catch (Exception ignored) {}
        }
        for (Library.Song s : Library.load(c).songs) {
            String id = enc(s.id);
            if (!song(c, s.id).exists()) fetch(c, base + "api/library/file?id=" + id + "&dl=1", song(c, s.id));
            if (!cover(c, s.id).exists()) fetch(c, covers + "vi/" + id + "/mqdefault.jpg", cover(c, s.id));
            if (!coverBig(c, s.id).exists()) fetch(c, covers + "vi/" + id + "/hqdefault.jpg", coverBig(c, s.id));
        }
        JSONArray walls = root == null ? null : root.optJSONArray("wallpapers");
        for (int i = 0; walls != null && i < walls.length(); i++) {
            String w = walls.optString(i);
            if (!w.isEmpty() && !wallpaper(c, w).exists()) fetch(c, base + "api/wallpaper?id=" + enc(w), wallpaper(c, w));
        }
        fetch(c, base, pageFile(c));
    }

    /** Nur JSON mit "results", wie Library es liest, wird als Cache übernommen. */
    private static JSONObject parse(byte[] raw) {
        try {
            JSONObject o = new JSONObject(new String(raw, StandardCharsets.UTF_8));
            return o.optJSONArray("results") != null ? o : null;
        } catch (Exception e) { return null; }
    }

    // ---------- Notizen ----------

    /** Lädt fertige Notizen im Hintergrund hoch und meldet es der Seite. */
    static void uploadNotesAsync(Context ctx) {
        final Context app = ctx.getApplicationContext();
        new Thread(() -> uploadNotes(app), "pelnoto-notes").start();
    }

    private static void uploadNotes(Context c) {
        boolean sent = false;
        synchronized (NOTES) {
            File[] fs = Recorder.dir(c).listFiles((d, n) -> n.startsWith("rec_") && n.endsWith(".aac"));
            for (int i = 0; fs != null && i < fs.length; i++) {
                File f = fs[i], meta = new File(f.getPath() + ".json");
                // Without a sidecar the take is still running or was never finished.
                if (!meta.exists()) continue;
                try {
                    JSONObject m = new JSONObject(new String(Files.readAllBytes(meta.toPath()), StandardCharsets.UTF_8));
                    StringBuilder url = new StringBuilder(server(c)).append("api/notes");
                    char sep = '?';
                    for (Iterator<String> k = m.keys(); k.hasNext(); sep = '&') {
                        String key = k.next();
                        url.append(sep).append(enc(key)).append('=').append(enc(m.optString(key)));
                    }
                    HttpURLConnection h = open(c, url.toString());
                    h.setRequestMethod("POST");
                    h.setDoOutput(true);
                    h.setRequestProperty("Content-Type", "audio/aac");
                    h.setFixedLengthStreamingMode(f.length());
                    try (OutputStream o = h.getOutputStream()) { Files.copy(f.toPath(), o); }
                    int code = h.getResponseCode();
                    h.disconnect();
                    if (code / 100 == 2) { f.delete(); meta.delete(); sent = true; }
                } catch (Exception ignored) {}
            }
        }
        if (sent) MainActivity.notesChanged();
    }

    // ---------- HTTP ----------

    private static String enc(String s) {
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    private static HttpURLConnection open(Context c, String url) throws Exception {
        HttpURLConnection h = (HttpURLConnection) new URL(url).openConnection();
        h.setConnectTimeout(15000);
        h.setReadTimeout(30000);
        String ck = cookie(c);
        if (!ck.isEmpty()) h.setRequestProperty("Cookie", ck);
        return h;
    }

    /** GET als Bytes; null bei Fehler oder einer Antwort außer 2xx. */
    private static byte[] get(Context c, String url) {
        try {
            HttpURLConnection h = open(c, url);
            try (InputStream in = h.getInputStream()) {
                return h.getResponseCode() / 100 == 2 ? in.readAllBytes() : null;
            } finally { h.disconnect(); }
        } catch (Exception e) { return null; }
    }

    /** Lädt in eine Teildatei und benennt sie erst nach vollständigem Empfang um. */
    private static void fetch(Context c, String url, File to) {
        File part = new File(to.getPath() + ".part");
        try {
            HttpURLConnection h = open(c, url);
            try (InputStream in = h.getInputStream(); OutputStream o = new FileOutputStream(part)) {
                if (h.getResponseCode() / 100 != 2) return;
                in.transferTo(o);
            } finally { h.disconnect(); }
            long want = h.getContentLengthLong();
            if (want < 0 || part.length() == want) part.renameTo(to);
        } catch (Exception ignored) {
        } finally { part.delete(); }
    }

    private static void write(byte[] data, File to) throws Exception {
        File part = new File(to.getPath() + ".part");
        try (OutputStream o = new FileOutputStream(part)) { o.write(data); }
        if (!part.renameTo(to)) part.delete();
    }
}
