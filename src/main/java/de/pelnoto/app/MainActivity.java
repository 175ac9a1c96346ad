/*
 * Hosts the web interface of one server in a WebView and exposes device functions to its
 * JavaScript through the Bridge object registered as PelnotoApp. Every request the page makes
 * passes through offlineAnswer, which serves covers, songs, wallpapers, the start page and the
 * library from files kept by Sync, or returns null so the WebView loads from the network. Bridge
 * calls arrive off the UI thread, so UI work is posted with runOnUiThread, and results go back to
 * the page by evaluating optional window.kf* functions. A static weak reference to the live
 * instance lets other classes push note changes and remote commands into the page.
 */
package de.pelnoto.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Pelnoto als App: lädt die Oberfläche des Servers in einer WebView und stellt
 * ihr über die Bridge Geräte-Funktionen bereit: Vorlesen per TTS, Aufnahme,
 * Downloads, Wiedergabe-Benachrichtigung und lokale Antworten aus dem Sync-Speicher.
 */
public class MainActivity extends Activity {

    /**
     * Compared by exact string equality with request hosts in shouldOverrideUrlLoading,
     * offlineAnswer and download, so any subdomain counts as a foreign host.
     */
    static final String HOST = "app.pelnoto.example";
    static final String HOME = "https://" + HOST + "/";

    // Eingebaute Fehlerseite, wenn die Hauptseite nicht geladen werden kann.
    static final String OFFLINE =
        "<!doctype html><meta name=viewport content='width=device-width,initial-scale=1'>" +
        "<body style='margin:0;height:100vh;display:grid;place-items:center;background:#0d0d0f;" +
        "color:#f2f2f5;font-family:sans-serif;text-align:center;padding:24px;box-sizing:border-box'>" +
        "<div><div style='font-size:44px'>📡</div><h2>Keine Verbindung</h2>" +
        "<p style='color:#9b9ba6'>Pelnoto ist gerade nicht erreichbar.<br>Prüf dein Internet.</p>" +
        "<button onclick=\"location.href='" + HOME + "'\" " +
        "style='background:#ff3d57;color:#fff;border:0;border-radius:22px;padding:12px 22px;" +
        "font-weight:700;font-size:15px'>Nochmal versuchen</button></div>";

    /**
     * Request codes that onActivityResult and onRequestPermissionsResult dispatch on; they differ
     * from each other and from the code 1 used in askNotifications.
     */
    private static final int PICK_FILE = 4711;
    private static final int REQ_MIC = 4712;

    private WebView web;
    /**
     * Pending file-chooser callback from the WebView; it is answered exactly once, in
     * onActivityResult or when a newer chooser replaces it, and then set back to null.
     */
    private ValueCallback<Uri[]> filePick;
    private TextToSpeech tts;
    /**
     * Set only in a successful onInit; until then say() parks text in ttsWarten instead of
     * speaking.
     */
    private boolean ttsReady = false;
    /**
     * A single slot, so when say is called several times before init finishes, only the newest
     * text is spoken.
     */
    private String ttsWarten = null;
    /**
     * Id last reported by nowPlaying; while it is empty, playState does nothing.
     */
    private String playingId = "";
    private AudioDeviceCallback micCb;

    /** Startet die Geräte-TTS, falls noch nicht geschehen; wartender Text wird nach dem Init gesprochen. */
    private void ttsStart() {
        // Guard so that say, voices and setVoice, which all call this, create at most one engine.
        if (tts != null) return;
        tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override public void onInit(int status) {
                // On failure no language or voice is set and the parked text stays unspoken.
                if (status != TextToSpeech.SUCCESS) return;
                tts.setLanguage(Locale.GERMAN);
                tts.setSpeechRate(1.0f); tts.setPitch(1.0f);
                try {
                    // Wrapped in its own try so a failure here still lets the voice choice and the
                    // ready flag follow.
                    tts.setAudioAttributes(new android.media.AudioAttributes.Builder()
                        .setUsage(android.media.AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH).build());
                } catch (Exception ignored) {}
                // The voice is chosen before ttsReady is set, so no text is spoken with the
                // default voice once the engine counts as ready.
                waehleStimme();
                ttsReady = true;
                // QUEUE_FLUSH drops anything still queued; the slot is cleared so the text is
                // spoken only once.
                if (ttsWarten != null) { tts.speak(ttsWarten, TextToSpeech.QUEUE_FLUSH, null, "kf"); ttsWarten = null; }
            }
        });
    }

    /** Bewertet eine Stimme: Online-Stimmen und Geräte-Stimmen (-x-) vorn, espeak/pico hinten. */
    private int stimmenPunkte(android.speech.tts.Voice v) {
        // Worked scores: a network voice of quality 400 gets 550, a "-x-" voice of quality 300
        // gets 340, a name with both markers gets quality plus 190, and an espeak voice of quality
        // 300 gets 0.
        String n = v.getName() == null ? "" : v.getName().toLowerCase();
        int qu = v.getQuality();
        if (n.contains("network")) qu += 150;
        if (n.contains("-x-")) qu += 40;
        if (n.contains("espeak") || n.contains("pico")) qu -= 300;
        return qu;
    }
    /** Gespeicherte Wahl gewinnt, sonst die deutsche Stimme mit den meisten Punkten. */
    private void waehleStimme() {
        try {
            // The name saved by Bridge.setVoice; an empty string means no saved choice, so scoring
            // decides.
            String gewaehlt = Sync.prefs(this).getString("voice", "");
            android.speech.tts.Voice best = null; int bestPunkte = Integer.MIN_VALUE;
            for (android.speech.tts.Voice v : tts.getVoices()) {
                // Filters on the ISO3 code "deu", so every German locale (for example Germany or
                // Austria) qualifies.
                if (v.getLocale() == null || !"deu".equals(v.getLocale().getISO3Language())) continue;
                // A match on the saved name ends the loop at once and beats any higher-scoring
                // voice seen earlier.
                if (!gewaehlt.isEmpty() && gewaehlt.equals(v.getName())) { best = v; break; }
                int p = stimmenPunkte(v);
                // Starting from MIN_VALUE means the first German voice is taken even with a
                // negative score; the strict comparison keeps the earlier voice on ties.
                if (p > bestPunkte) { best = v; bestPunkte = p; }
            }
            // Without any German voice the engine keeps the default voice for the language set in
            // onInit.
            if (best != null) tts.setVoice(best);
        } catch (Exception ignored) {}
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Set first, so the static helpers alive, notesChanged and remote reach this instance.
        live = new WeakReference<>(this);
        web = new WebView(this);
        // Same colour as the background of the OFFLINE page.
        web.setBackgroundColor(0xFF0D0D0F);
        setContentView(web);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Medien dürfen ohne Nutzergeste starten.
        s.setMediaPlaybackRequiresUserGesture(false);
        // App-Kennung im User-Agent.
        s.setUserAgentString(s.getUserAgentString() + " PelnotoApp/2.0");

        CookieManager.getInstance().setAcceptCookie(true);

        // Every @JavascriptInterface method of Bridge becomes callable from the page as
        // window.PelnotoApp.name.
        web.addJavascriptInterface(new Bridge(), "PelnotoApp");

        // Audiogeräte an/ab → Seite benachrichtigen.
        micCb = new AudioDeviceCallback() {
            @Override public void onAudioDevicesAdded(AudioDeviceInfo[] a)   { micsChanged(); }
            @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] r) { micsChanged(); }
        };
        // The handler on the main looper makes the callbacks run on the UI thread, which
        // micsChanged needs for evaluateJavascript; onDestroy unregisters it.
        try { ((AudioManager) getSystemService(AUDIO_SERVICE)).registerAudioDeviceCallback(
            micCb, new android.os.Handler(android.os.Looper.getMainLooper())); } catch (Exception ignored) {}

        web.setWebChromeClient(new WebChromeClient() {
            // Not cancelable, so the only way out is OK and r.confirm is always called, which
            // releases the page's blocked alert.
            @Override public boolean onJsAlert(WebView v, String url, String message, JsResult r) {
                new AlertDialog.Builder(MainActivity.this)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("OK", (d, w) -> r.confirm()).show();
                return true;
            }
            // Cancelling with Back goes through the cancel listener, so the page always gets an
            // answer.
            @Override public boolean onJsConfirm(WebView v, String url, String message, JsResult r) {
                new AlertDialog.Builder(MainActivity.this)
                    .setMessage(message)
                    .setPositiveButton("OK", (d, w) -> r.confirm())
                    .setNegativeButton("Abbrechen", (d, w) -> r.cancel())
                    .setOnCancelListener(d -> r.cancel()).show();
                return true;
            }
            @Override public boolean onJsPrompt(WebView v, String url, String message,
                                                String defaultVal, JsPromptResult r) {
                android.widget.EditText input = new android.widget.EditText(MainActivity.this);
                input.setText(defaultVal == null ? "" : defaultVal);
                input.setSelectAllOnFocus(true);
                // 20 dp converted to pixels; at density 2.0 this gives 40 px left and right and 20
                // px top and bottom.
                int pad = (int) (20 * getResources().getDisplayMetrics().density);
                input.setPadding(pad, pad / 2, pad, pad / 2);
                new AlertDialog.Builder(MainActivity.this)
                    .setMessage(message)
                    .setView(input)
                    .setPositiveButton("OK", (d, w) -> r.confirm(input.getText().toString()))
                    .setNegativeButton("Abbrechen", (d, w) -> r.cancel())
                    .setOnCancelListener(d -> r.cancel()).show();
                return true;
            }
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb,
                                                       FileChooserParams p) {
                // An earlier request that was never answered is completed as cancelled before its
                // callback is replaced.
                if (filePick != null) filePick.onReceiveValue(null);
                filePick = cb;
                try {
                    Intent intent = p.createIntent();
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(Intent.createChooser(intent, "Bild wählen"), PICK_FILE);
                } catch (Exception e) {
                    // Cleared so onActivityResult finds no callback, and returning false tells the
                    // WebView no chooser was shown.
                    filePick = null;
                    Toast.makeText(MainActivity.this, "Keine App zum Auswählen gefunden", Toast.LENGTH_SHORT).show();
                    return false;
                }
                return true;
            }
        });

        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                Uri u = req.getUrl();
                String path = u.getPath() == null ? "" : u.getPath();
                // Returning false keeps the navigation inside the WebView; for example HOME +
                // "library" stays, while a path under /oauth/ or any other host goes to
                // openExternal.
                if (HOST.equals(u.getHost()) && !path.startsWith("/oauth/")) return false;
                openExternal(u); // fremde Hosts und /oauth/ extern öffnen
                return true;
            }
            // Lokale Antworten aus dem Sync-Speicher, sonst normal laden.
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
                // Called on a WebView background thread for every request, including images and
                // API calls, not only pages.
                WebResourceResponse r = offlineAnswer(req);
                return r != null ? r : super.shouldInterceptRequest(v, req);
            }
            // Hauptseite nicht ladbar: eingebaute Offline-Seite zeigen.
            @Override public void onReceivedError(WebView v, WebResourceRequest req, android.webkit.WebResourceError e) {
                // Only a failed main page is replaced; failed subresources leave the page as it
                // is. The null base URL is fine because the retry button uses the absolute HOME
                // address.
                if (!req.isForMainFrame()) return;
                v.loadDataWithBaseURL(null, OFFLINE, "text/html", "utf-8", null);
            }
            @Override public void onPageFinished(WebView v, String url) {
                // Cookies are flushed first so they are persisted by the time Sync.cookie runs.
                CookieManager.getInstance().flush();
                Sync.cookie(MainActivity.this);
            }
        });

        // After recreation the saved history and page come back; only a fresh start loads HOME.
        if (savedState != null) web.restoreState(savedState);
        else web.loadUrl(HOME);

        // Ab Android 13 Benachrichtigungs-Erlaubnis erfragen.
        askNotifications();
        SyncJob.schedule(this);
    }

    /**
     * Beantwortet Cover, Startseite, Songs, Hintergründe und die Bibliothek aus lokalen
     * Dateien; null heißt: normal aus dem Netz laden.
     */
    private WebResourceResponse offlineAnswer(WebResourceRequest req) {
        Uri u = req.getUrl();
        String host = u.getHost();
        String path = u.getPath() == null ? "" : u.getPath();
        try {
            // 1. YouTube-Cover aus dem lokalen Speicher.
            if ("i.ytimg.com".equals(host) && path.startsWith("/vi/")) {
                // Example: "/vi/abc/mqdefault.jpg" splits into "", "vi", "abc" and
                // "mqdefault.jpg", so p[2] is the id and p[3] the file name.
                String[] p = path.split("/");                 // "", "vi", ID, "mqdefault.jpg"
                if (p.length < 4) return null;
                // Names starting with "mq" or "default" count as small: "hqdefault.jpg" asks for
                // the big cover, "default.jpg" for the small one.
                boolean big = !p[3].startsWith("mq") && !p[3].startsWith("default");
                // Passende Größe zuerst, sonst die andere.
                File f = big ? Sync.coverBig(this, p[2]) : Sync.cover(this, p[2]);
                // Falls back to the other size, so a cover is shown whenever either file exists.
                if (!f.exists()) f = big ? Sync.cover(this, p[2]) : Sync.coverBig(this, p[2]);
                if (f.exists()) {
                    Map<String, String> h = new HashMap<>();
                    h.put("Access-Control-Allow-Origin", "*");
                    h.put("Cache-Control", "no-store");
                    return new WebResourceResponse("image/jpeg", null, 200, "OK", h, new java.io.FileInputStream(f));
                }
                // Neither size stored locally: the image is fetched from the network.
                return null;
            }
            // All rules below apply only to the app's own host; every other host loads normally.
            if (!HOST.equals(host)) return null;

            // 1b. Startseite ohne Netz aus der gespeicherten Seite.
            if ((path.isEmpty() || path.equals("/")) && !Sync.online(this)) {
                File home = Sync.pageFile(this);
                if (home.exists())
                    return new WebResourceResponse("text/html", "utf-8", 200, "OK", noStore(),
                        new java.io.FileInputStream(home));
            }

            // 2. Audio aus dem lokalen Speicher, mit Range-Unterstützung; dl/net gehen an den Server.
            if (path.equals("/api/library/file")) {
                String id = u.getQueryParameter("id");
                File f = id == null ? null : Sync.song(this, id);
                // A missing file or a dl or net parameter, with any value, sends the request to
                // the server.
                if (f == null || !f.exists() || u.getQueryParameter("dl") != null
                        || u.getQueryParameter("net") != null) return null;
                // The header is looked up under the exact key "Range".
                return rangeAnswer(f, req.getRequestHeaders().get("Range"));
            }
            if (path.equals("/api/wallpaper")) {
                String id = u.getQueryParameter("id");
                File f = id == null ? null : Sync.wallpaper(this, id);
                // Answered without extra headers, with the default status of this
                // WebResourceResponse constructor.
                return f != null && f.exists()
                    ? new WebResourceResponse("image/jpeg", null, new java.io.FileInputStream(f)) : null;
            }
            // Bibliothek ohne Netz aus dem Cache.
            if (path.equals("/api/library")) {
                // Online, or offline without a cache, the request goes to the network.
                if (!Sync.online(this)) {
                    byte[] l = Sync.readCache(this);
                    if (l != null) return new WebResourceResponse("application/json", "utf-8", 200, "OK", noStore(),
                        new java.io.ByteArrayInputStream(l));
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Builds a new map on each call that holds only Cache-Control: no-store.
     */
    private Map<String, String> noStore() {
        Map<String, String> h = new HashMap<>();
        h.put("Cache-Control", "no-store");
        return h;
    }

    /**
     * Worked examples for a 1000-byte file: "bytes=100-" gives 100–999, 900 bytes, status 206;
     * "bytes=100-199" gives 100–199; "bytes=-200" gives 800–999; "bytes=500-9999" has its end
     * clamped to 999; no header gives 200 with the whole file.
     */
    private WebResourceResponse rangeAnswer(File f, String rangeHeader) throws Exception {
        long len = f.length(), start = 0, end = len - 1;
        boolean partial = false;
        if (rangeHeader != null && rangeHeader.startsWith("bytes=")) {
            String[] r = rangeHeader.substring(6).split("-", 2);
            try {
                if (!r[0].isEmpty()) {
                    start = Long.parseLong(r[0]);
                    if (r.length > 1 && !r[1].isEmpty()) end = Math.min(Long.parseLong(r[1]), end);
                } else if (r.length > 1 && !r[1].isEmpty()) {
                    start = Math.max(0, len - Long.parseLong(r[1])); // bytes=-N: die letzten N Bytes
                }
                // Reached only when parsing succeeds; after a NumberFormatException partial stays
                // false, so "bytes=abc-" returns the whole file with status 200.
                partial = true;
            } catch (NumberFormatException ignored) { start = 0; end = len - 1; } // fehlerhafter Range → ganz ausliefern
        }
        // Only start is reset and partial stays true, so "bytes=2000-" on 1000 bytes answers 206
        // with bytes 0-999/1000; an empty file gives n = 0.
        if (start > end || start >= len) start = 0; // Start außerhalb der Datei: von vorn
        final long n = end - start + 1;
        // Moves the stream to the first requested byte so the body begins where Content-Range
        // says, and ends it after n bytes, where Content-Range ends.
        java.io.InputStream in = new java.io.FilterInputStream(new java.io.FileInputStream(f)) {
            long left = n;
            @Override public int read() throws java.io.IOException { byte[] b = new byte[1]; return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF; }
            @Override public int read(byte[] b, int off, int len) throws java.io.IOException {
                int r = left <= 0 ? -1 : super.read(b, off, (int) Math.min(len, left));
                if (r > 0) left -= r;
                return r;
            }
        };
        in.skip(start);
        Map<String, String> h = new HashMap<>();
        h.put("Accept-Ranges", "bytes");
        h.put("Content-Length", String.valueOf(n));
        h.put("Cache-Control", "no-store");
        if (partial) h.put("Content-Range", "bytes " + start + "-" + end + "/" + len);
        // Every stored song is declared as audio/mpeg.
        return new WebResourceResponse("audio/mpeg", null, partial ? 206 : 200, partial ? "Partial Content" : "OK", h, in);
    }

    /** Ob die Activity mit ihrer WebView noch lebt. */
    static boolean alive() {
        MainActivity a = live.get();
        // True only while an instance is registered, has its WebView and is neither finishing nor
        // destroyed.
        return a != null && a.web != null && !a.isFinishing() && !a.isDestroyed();
    }

    /** Meldet der Seite geänderte Notizen. */
    static void notesChanged() {
        MainActivity a = live.get();
        if (a == null || a.web == null) return;
        // Posted to the WebView's thread because callers may be on any thread; the && makes the
        // call a no-op if the page lacks the function.
        a.web.post(() -> a.web.evaluateJavascript("window.kfNotesChanged&&window.kfNotesChanged()", null));
    }

    /** Reicht einen Fernsteuer-Befehl an die Seite weiter. */
    static void remote(String cmd) {
        MainActivity a = live.get();
        if (a == null || a.web == null || cmd == null) return;
        // Single quotes are removed so the command cannot end the quoted string literal; for
        // example "it's" arrives as "its".
        a.web.post(() -> a.web.evaluateJavascript(
            "window.kfRemote&&window.kfRemote('" + cmd.replace("'", "") + "')", null));
    }
    /**
     * Starts as an empty reference so live.get() returns null before the first onCreate instead of
     * throwing.
     */
    private static WeakReference<MainActivity> live = new WeakReference<>(null);
    private void askNotifications() {
        // Runs only from Android 13 (SDK 33); its request code 1 does not match REQ_MIC, so the
        // result goes to super.
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED)
            try { requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 1); } catch (Exception ignored) {}
    }

    @Override public void onRequestPermissionsResult(int req, String[] perm, int[] res) {
        if (req != REQ_MIC) { super.onRequestPermissionsResult(req, perm, res); return; }
        // An empty result array, as when the request is interrupted, counts as denied; the page
        // learns the outcome through kfRecPerm(true|false).
        boolean granted = res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED;
        if (web != null) web.evaluateJavascript("window.kfRecPerm&&window.kfRecPerm(" + granted + ")", null);
    }

    private void openExternal(Uri u) {
        // Used for foreign hosts and /oauth/ paths; with no matching app only a toast appears.
        try { startActivity(new Intent(Intent.ACTION_VIEW, u)); }
        catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Keine App zum Öffnen gefunden", Toast.LENGTH_SHORT).show();
        }
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        if (req != PICK_FILE) { super.onActivityResult(req, res, data); return; }
        // No pending callback: it was already answered or cleared when starting the chooser
        // failed.
        if (filePick == null) return;
        // parseResult gives null on cancel, which the WebView treats as no file picked.
        filePick.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(res, data));
        filePick = null;
    }

    /**
     * Starts a background sync each time the activity comes back to the foreground.
     */
    @Override protected void onResume() { super.onResume(); Sync.background(this); }
    /**
     * Pairs with web.restoreState in onCreate.
     */
    @Override protected void onSaveInstanceState(Bundle out) { super.onSaveInstanceState(out); web.saveState(out); }

    @Override public void onBackPressed() {
        // The page decides first; the result arrives JSON-encoded, so only the text "true" counts
        // as handled, while "false", "null" or a missing kfBack fall through.
        web.evaluateJavascript("window.kfBack ? window.kfBack() : false", new ValueCallback<String>() {
            @Override public void onReceiveValue(String handled) {
                if ("true".equals(handled))
                    return;
                // Then WebView history, and only with no history left is the activity closed.
                if (web.canGoBack()) web.goBack(); else finish();
            }
        });
    }

    private void micsChanged() {
        if (web != null) web.evaluateJavascript("window.kfMicsChanged&&window.kfMicsChanged()", null);
    }

    @Override protected void onDestroy() {
        // The audio callback registered in onCreate is removed first so no further micsChanged
        // calls reach this instance.
        if (micCb != null) { try { ((AudioManager) getSystemService(AUDIO_SERVICE)).unregisterAudioDeviceCallback(micCb); } catch (Exception ignored) {} }
        // A running recording is finished with true as in recStop, but without page metadata, and
        // the notes are uploaded.
        if (Recorder.on()) { Recorder.stop(true, null); Sync.uploadNotesAsync(getApplicationContext()); }
        // Shutting down the engine releases it; tts is set to null.
        if (tts != null) { tts.stop(); tts.shutdown(); tts = null; }
        PlaybackService.stop(this);
        // Cleared only while it still points here, so an instance that registered meanwhile keeps
        // its entry.
        if (live.get() == this) live = new WeakReference<>(null);
        super.onDestroy();
    }

    /** Schnittstelle für die Seite. Aufrufe kommen auf einem Bridge-Thread,
     *  UI-Sachen daher über runOnUiThread. */
    class Bridge {

        @JavascriptInterface
        public void download(String url, String filename) {
            Uri u = Uri.parse(url);
            // Only URLs on HOST are downloaded; anything else is silently ignored.
            if (!HOST.equals(u.getHost())) return;
            // Strips backslash, slash, colon, * ? " < > | and control characters; for example
            // "AC/DC: Live?" becomes "ACDC Live".
            String name = filename.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "").trim();
            if (name.isEmpty()) name = "song.mp3";
            DownloadManager.Request req = new DownloadManager.Request(u);
            // DownloadManager kennt die Cookies der WebView nicht: Sitzung mitgeben.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) req.addRequestHeader("Cookie", cookie);
            req.setTitle(name);
            req.setDescription("Pelnoto");
            req.setMimeType("audio/mpeg");
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Stored under the public Downloads folder in the Pelnoto subfolder.
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Pelnoto/" + name);
            ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(req);
        }

        @JavascriptInterface
        public void nowPlaying(String json) {
            // Defaults: empty id, title "Pelnoto", empty artist, playing true; invalid JSON is
            // ignored and leaves playingId unchanged.
            try { JSONObject o = new JSONObject(json);
                playingId = o.optString("id", "");
                PlaybackService.update(MainActivity.this, playingId, o.optString("title", "Pelnoto"),
                    o.optString("artist", ""), o.optBoolean("playing", true)); } catch (Exception ignored) {}
        }

        /** Aktualisiert nur den Wiedergabe-Zustand des laufenden Titels. */
        @JavascriptInterface
        public void playState(boolean playing) {
            if (playingId.isEmpty()) return;
            // Reuses the id from the last nowPlaying and passes null for title and artist.
            PlaybackService.update(MainActivity.this, playingId, null, null, playing);
        }

        /** Bildschirm wach halten oder freigeben. */
        @JavascriptInterface
        public void keepAwake(boolean on) {
            // Window flags can only be changed on the UI thread.
            runOnUiThread(new Runnable() { public void run() {
                if (on) getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }});
        }

        /** Liest Text per Geräte-TTS vor. */
        @JavascriptInterface
        public void say(final String text) {
            if (text == null || text.isEmpty()) return;
            runOnUiThread(new Runnable() { public void run() {
                // The first call parks the text and starts the engine; onInit speaks it once
                // ready.
                if (tts == null) { ttsWarten = text; ttsStart(); return; } // Init wach machen, Sprechen zieht nach
                // QUEUE_FLUSH makes new text interrupt whatever is being spoken.
                if (ttsReady) tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "kf");
                else ttsWarten = text;
            }});
        }

        @JavascriptInterface
        public String voices() {
            // While the engine is not ready this returns "[]" and starts init, so the page has to
            // ask again later.
            if (tts == null || !ttsReady) { runOnUiThread(new Runnable(){public void run(){ttsStart();}}); return "[]"; }
            org.json.JSONArray a = new org.json.JSONArray();
            try {
                for (android.speech.tts.Voice v : tts.getVoices()) {
                    if (v.getLocale() == null || !"deu".equals(v.getLocale().getISO3Language())) continue;
                    String n = v.getName() == null ? "" : v.getName(); int q = v.getQuality();
                    // Quality 400 and up is "sehr gut", 300–399 "gut", anything lower "einfach".
                    String stufe = q >= 400 ? "sehr gut" : q >= 300 ? "gut" : "einfach";
                    org.json.JSONObject o = new org.json.JSONObject();
                    o.put("name", n);
                    // Example: "de-de-x-deb-network" with quality 400 is labelled "deb-network ·
                    // sehr gut, online".
                    o.put("label", n.replace("de-de-x-","").replace("de-DE-","") + " · " + stufe + (n.contains("network") ? ", online" : ", offline"));
                    a.put(o);
                }
            } catch (Exception ignored) {}
            return a.toString();
        }
        @JavascriptInterface
        public void setVoice(String name) {
            // Null is stored as empty, which makes waehleStimme fall back to scoring.
            Sync.prefs(MainActivity.this).edit().putString("voice", name == null ? "" : name).apply();
            // Applied at once when ready; otherwise the engine is started and its onInit calls
            // waehleStimme, which reads this saved name.
            runOnUiThread(new Runnable(){public void run(){ if(tts!=null && ttsReady) waehleStimme(); else ttsStart(); }});
        }

        @JavascriptInterface
        public String recStart() {
            // Without permission the request is shown asynchronously and "perm" is returned; the
            // outcome arrives through kfRecPerm and the page must call again.
            if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                runOnUiThread(new Runnable() { public void run() {
                    requestPermissions(new String[]{ android.Manifest.permission.RECORD_AUDIO }, REQ_MIC);
                }});
                return "perm";
            }
            String r = Recorder.start(MainActivity.this);
            // The notification switches to recording only on "ok"; any other result string is
            // passed to the page unchanged.
            if ("ok".equals(r)) PlaybackService.setRecording(MainActivity.this, true);
            return r;
        }

        /** Verfügbare Mikrofone als JSON. */
        @JavascriptInterface
        public String recMics() { return Recorder.mics(MainActivity.this).toString(); }

        /** Bluetooth-Aufnahme startet auf eigenem Thread: sofort kommt "wait" zurück,
         *  das Ergebnis später über window.kfRecStarted. */
        @JavascriptInterface
        public String recStartMic(final boolean bt) {
            if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                runOnUiThread(new Runnable() { public void run() {
                    requestPermissions(new String[]{ android.Manifest.permission.RECORD_AUDIO }, REQ_MIC);
                }});
                return "perm";
            }
            // The built-in microphone path goes through recStart, which repeats the permission
            // check.
            if (!bt) return recStart(); // eingebautes Mikro: sofort, kein Warten
            final android.content.Context app = getApplicationContext();
            // Runs on its own thread so the bridge call returns "wait" at once; the application
            // context is used so the thread does not hold the activity.
            new Thread(new Runnable() { public void run() {
                String r = Recorder.start(app, true);
                if ("ok".equals(r)) PlaybackService.setRecording(app, true);
                final org.json.JSONObject info = new org.json.JSONObject();
                try { info.put("r", r); info.put("bt", Recorder.usesBt());
                      info.put("name", Recorder.micName()); info.put("fallback", Recorder.fellBack());
                      info.put("ms", Recorder.ms()); info.put("at", Recorder.startedAt()); } catch (Exception ignored) {}
                // evaluateJavascript must run on the UI thread; the info object carries r, bt,
                // name, fallback, ms and at.
                runOnUiThread(new Runnable() { public void run() {
                    if (web != null) web.evaluateJavascript(
                        "window.kfRecStarted&&window.kfRecStarted(" + info + ")", null);
                }});
            }}, "kf-btmic").start();
            return "wait";
        }

        /** Pausiert die Aufnahme und frischt die Benachrichtigung auf. */
        @JavascriptInterface
        public boolean recPause() { boolean b = Recorder.pause(); PlaybackService.touch(); return b; }

        /** Setzt die Aufnahme fort und frischt die Benachrichtigung auf. */
        @JavascriptInterface
        public boolean recResume() { boolean b = Recorder.resume(); PlaybackService.touch(); return b; }

        /** Aktueller Aufnahmepegel. */
        @JavascriptInterface
        public int recLevel() { return Recorder.level(); }

        /** Aufnahmezustand als JSON. */
        @JavascriptInterface
        public String recState() {
            org.json.JSONObject o = new org.json.JSONObject();
            try { o.put("on", Recorder.on()); o.put("paused", Recorder.isPaused());
                o.put("ms", Recorder.ms()); o.put("at", Recorder.startedAt()); o.put("bt", Recorder.usesBt());
                o.put("name", Recorder.micName()); } catch (Exception ignored) {}
            return o.toString();
        }

        /** Beendet die Aufnahme mit den Metadaten der Seite und lädt die Notizen hoch. */
        @JavascriptInterface
        public String recStop(String metaJson) {
            org.json.JSONObject meta;
            // Null or invalid metadata becomes an empty object so the recording is still stopped
            // and saved.
            try { meta = new org.json.JSONObject(metaJson == null ? "{}" : metaJson); }
            catch (Exception e) { meta = new org.json.JSONObject(); }
            File f = Recorder.stop(true, meta);
            // The recording state is cleared before the file check, so even a too-short take ends
            // the recording display.
            PlaybackService.setRecording(MainActivity.this, false);
            // A null file is reported as a string starting with "err:" followed by the message for
            // the page.
            if (f == null) return "err:Aufnahme war zu kurz";
            Sync.uploadNotesAsync(getApplicationContext());
            return "ok";
        }

        /** Verwirft die laufende Aufnahme. */
        @JavascriptInterface
        public void recCancel() {
            // Passing false discards the take, unlike recStop, and nothing is uploaded.
            Recorder.stop(false, null);
            PlaybackService.setRecording(MainActivity.this, false);
        }

        /** Lautstärke-Boost (100–300 Prozent) speichern und der Wiedergabe melden. */
        @JavascriptInterface
        public void setBoost(int pct) {
            // Clamped to 100–300: 50 becomes 100, 500 becomes 300, 180 stays 180.
            Sync.prefs(MainActivity.this).edit().putInt("boost", Math.max(100, Math.min(300, pct))).apply();
            PlaybackService.boostChanged();
        }

        /** Löscht einen lokalen Song und stößt den Sync an. */
        @JavascriptInterface
        public void badSong(String id) {
            // Only ids of exactly 11 characters from letters, digits, underscore and hyphen are
            // accepted before a file path is built from them.
            if (id == null || !id.matches("[A-Za-z0-9_-]{11}")) return;
            File f = Sync.song(MainActivity.this, id);
            if (f.exists()) f.delete();
            // Syncs even when no file existed, so the song can be fetched again.
            Sync.background(MainActivity.this);
        }

        /** Sofort-Abgleich. */
        @JavascriptInterface
        public void syncNow() { Sync.background(MainActivity.this); }

        /** Anzahl lokal gespeicherter MP3-Dateien. */
        @JavascriptInterface
        public int localCount() {
            File[] fs = Sync.dir(MainActivity.this).listFiles();
            int n = 0;
            // listFiles returns null when the folder is missing or unreadable, giving 0; the
            // ".mp3" suffix check is case-sensitive.
            if (fs != null) for (File f : fs) if (f.getName().endsWith(".mp3")) n++;
            return n;
        }
    }
}
