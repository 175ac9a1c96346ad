/*
 * Keeps one media session, one notification and the CPU and Wi-Fi locks in step with whichever
 * side is producing sound: the native player (nat) or the page in MainActivity. State comes in
 * through onStartCommand intents, through the static ports that post onto the main thread, and
 * through the NativePlayer listener callback. Each of these ends in take() to store title, artist,
 * id and playing, then calls goForeground() or refresh(), and both of those rebuild the session
 * through publish(). The static inst field lets the ports reach the running instance; when there
 * is none, they start the service with intent extras instead. Android Auto browses a tree of media
 * ids built from Library, and a selection is decoded back into a context and song id for the
 * native player.
 */
package de.pelnoto.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser.MediaItem;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.service.media.MediaBrowserService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Foreground-Dienst für die Wiedergabe. Spielt der native Player nicht, meldet er nur Metadaten
 * der Webseiten-Wiedergabe (Benachrichtigung, Sperrbildschirm, Android Auto) und reicht Tasten
 * an die Seite weiter. Android Auto bekommt die Inhalte aus der lokalen Bibliothek.
 */
public class PlaybackService extends MediaBrowserService implements NativePlayer.Listener {

    /**
     * Marks intents sent by notification buttons and the delete intent; onStartCommand treats any
     * other non-null intent as a status update carrying id/title/artist/playing or rec extras.
     */
    static final String ACTION_CMD = "de.pelnoto.app.CMD";
    /**
     * Browse-tree node ids: ROOT lists RECENT, ALL and LISTS, playlist folders use "pl:" plus the
     * playlist id, and playable songs use "context|songId".
     */
    static final String ROOT = "root";
    static final String RECENT = "recent";
    static final String ALL = "all";
    static final String LISTS = "lists";
    static final String SHUFFLE_ALL = "shuffle:all";      // MediaId für „Alles zufällig“
    static final String CHANNEL = "pelnoto-player";
    /**
     * The same id is used for startForeground and for notify, so refresh() replaces the foreground
     * notification in place instead of adding a second one.
     */
    static final int NOTE_ID = 11;

    /**
     * Every static port posts here, so instance fields are only changed on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Set in onCreate and cleared in onDestroy; while it is null, the static ports start the
     * service through an intent instead of calling it directly.
     */
    private static PlaybackService inst;

    private MediaSession session;
    private PowerManager.WakeLock wake;
    private WifiManager.WifiLock wifi;
    private NativePlayer nat;

    /**
     * Last known track; take() only overwrites a field with a non-empty value, so a partial update
     * keeps the earlier title or artist. An empty id means no cover and no art URI.
     */
    private String title = "Pelnoto", artist = "", id = "";
    /**
     * Drives the play/pause action, the reported state and speed, and whether locks() holds the
     * CPU and Wi-Fi locks.
     */
    private boolean playing = false;
    private boolean recording = false;     // Tagebuch nimmt gerade auf
    /**
     * Only set after a startForeground call returned without throwing; refresh() uses it to choose
     * between notify and a session-only update, and ensureStarted() uses it to skip a restart.
     */
    private boolean foreground = false;

    // ---------- Lebenszyklus ----------

    @Override public void onCreate() {
        super.onCreate();
        inst = this;
        NotificationManager nm = getSystemService(NotificationManager.class);
        // The channel is created only when it is missing; IMPORTANCE_LOW keeps the frequent
        // notification updates silent.
        if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "Wiedergabe", NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(ch);
        }
        // The service passes itself as the listener, so every native state change reaches
        // onNativeChanged().
        nat = new NativePlayer(this, this);

        session = new MediaSession(this, "Pelnoto");
        session.setCallback(new MediaSession.Callback() {
            // Because of short-circuiting, startDefault() only runs when the native player is
            // inactive, the activity is gone and there is no queue. For example, if the library
            // has recent songs, startDefault() loads them paused and returns true, the first
            // branch is skipped, hasQueue() is now true, and the native player starts. If the
            // native player is active but has no queue, nothing happens.
            @Override public void onPlay() {
                // Lebt die Activity, spielt die Seite. Sonst nativ aus der Queue bzw. den zuletzt
                // gehörten Liedern; gibt es die nicht, bleibt nur die Seite.
                if (!nat.active && (MainActivity.alive() || !nat.hasQueue() && !startDefault())) {
                    MainActivity.remote("play");
                } else if (nat.hasQueue()) {
                    MainActivity.remote("pause");   // Seite still
                    nat.play();
                }
            }
            // Stop only pauses, like pause, and the service keeps running; ending the service goes
            // through the "stop" command.
            @Override public void onPause() { if (nat.active) nat.pause(); else MainActivity.remote("pause"); }
            @Override public void onStop()  { if (nat.active) nat.pause(); else MainActivity.remote("pause"); }
            @Override public void onSkipToNext() { if (nat.active) nat.next(); else MainActivity.remote("next"); }
            @Override public void onSkipToPrevious() { if (nat.active) nat.prev(); else MainActivity.remote("prev"); }
            // Seeking and queue jumps only work natively; the page has no matching command, and
            // publish() only advertises these actions while nat is active.
            @Override public void onSeekTo(long pos) { if (nat.active) nat.seek(pos); }
            @Override public void onSkipToQueueItem(long qid) { if (nat.active) nat.skipTo(qid); }
            // Auswahl aus Auto/Assistant wird immer nativ abgespielt.
            @Override public void onPlayFromMediaId(String mediaId, Bundle extras) { playMedia(mediaId); }
            @Override public void onPlayFromSearch(String query, Bundle extras) { playSearch(query); }
        });
        session.setActive(true);
        // Publishing the session token is what lets browser clients such as Android Auto connect
        // to this session.
        setSessionToken(session.getSessionToken());

        // Hält CPU und WLAN wach, solange gespielt oder aufgenommen wird.
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pelnoto:play");
            // Not reference counted, so the repeated acquire calls from locks() do not stack up,
            // and a single release frees the lock.
            wake.setReferenceCounted(false);
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            if (wm != null) {
                wifi = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "pelnoto:play");
                wifi.setReferenceCounted(false);
            }
        } catch (Exception ignored) {}

        // Runs before any start command, so a browser client that binds first still sees a valid
        // state and set of actions.
        publish();   // Metadaten + Zustand/Aktionen ans System geben
    }

    /**
     * Handles three kinds of intent: button commands with ACTION_CMD, status updates with extras,
     * and plain start intents from ensureStarted(), which only reach goForeground().
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CMD.equals(intent.getAction())) {
            String cmd = intent.getStringExtra("cmd");
            if ("stop".equals(cmd)) {
                // Während einer Aufnahme bleibt der Dienst im Vordergrund.
                if (recording || Recorder.on()) { goForeground(); return START_NOT_STICKY; }
                // Recording has already returned above, so only playback is torn down here.
                if (nat.active) nat.stop();   // lokale Wiedergabe beenden
                stopForeground(true);
                // Keeps refresh() from posting the notification again after it has been removed.
                foreground = false;
                stopSelf();
                return START_NOT_STICKY;
            } else if (nat.active) {
                // Lokale Wiedergabe: Steuer-Aktionen direkt an den nativen Player.
                if ("toggle".equals(cmd)) { if (nat.isPlaying()) nat.pause(); else nat.play(); }
                else if ("next".equals(cmd)) nat.next();
                else if ("prev".equals(cmd)) nat.prev();
            } else {
                // Raw command strings, including "toggle", are passed to the page unchanged.
                MainActivity.remote(cmd);
            }
        } else if (intent != null) {
            // Only the "id" extra triggers take(); a missing "playing" extra keeps the current
            // value.
            if (intent.hasExtra("id"))
                take(intent.getStringExtra("id"), intent.getStringExtra("title"),
                        intent.getStringExtra("artist"), intent.getBooleanExtra("playing", playing));
            if (intent.hasExtra("rec"))
                recording = intent.getBooleanExtra("rec", false);   // "rec" ⇒ Tagebuch nimmt auf
        }
        // Every path without an early return ends here; a service started through
        // startForegroundService has to call startForeground.
        goForeground();
        return START_NOT_STICKY;
    }

    /**
     * Arguments are id, title, artist and playing. Each string field keeps its old value when the
     * new one is null or empty; playing is always overwritten.
     */
    private void take(String i, String t, String a, boolean p) {
        title = str(t, title);
        artist = str(a, artist);
        id = str(i, id);
        playing = p;
    }

    /** Benachrichtigung bauen und als Vordergrunddienst starten. Während einer Aufnahme zusätzlich
     *  mit dem Mikro-Typ. Scheitert das, wird es nur als Wiedergabe-Dienst versucht. */
    private void goForeground() {
        // build() calls publish() first, so the session is updated along with the notification.
        Notification n = build();
        try {
            // Typed foreground starts exist from SDK 29 on; while recording, the microphone type
            // is combined with media playback.
            if (Build.VERSION.SDK_INT >= 29)
                startForeground(NOTE_ID, n, recording
                        ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                        : ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else startForeground(NOTE_ID, n);
            foreground = true;
        } catch (Exception e) {
            try {
                // If the combined type is refused, this retries with playback only. Below SDK 29
                // there is no retry, and foreground keeps whatever value it had before.
                if (Build.VERSION.SDK_INT >= 29) { startForeground(NOTE_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK); foreground = true; }
            } catch (Exception e2) {}
        }
        // Locks are always brought in line with the current playing and recording state, even when
        // startForeground failed.
        locks();
    }

    /** Metadaten + (bei sichtbarer Benachrichtigung) den Text neu aufbauen, ohne startForeground
     *  erneut aufzurufen. */
    private void refresh() {
        // With no foreground notification there is nothing to replace, so only the session is
        // published.
        if (!foreground) { publish(); locks(); return; }
        // build() also publishes the session, so both are refreshed by this single call.
        try { NotificationManager nm = getSystemService(NotificationManager.class); if (nm != null) nm.notify(NOTE_ID, build()); } catch (Exception ignored) {}
        locks();
    }

    /** CPU-Wake-Lock + WLAN-Lock halten, solange gespielt ODER aufgenommen wird, sonst freigeben. */
    private void locks() {
        boolean need = playing || recording;
        try {
            // 6 * 60 * 60 * 1000 = 21,600,000 ms, so the CPU lock ends after six hours even
            // without a release; it is acquired again on every call while it is still needed.
            if (wake != null) { if (need) wake.acquire(6 * 60 * 60 * 1000L); else if (wake.isHeld()) wake.release(); }
            // The Wi-Fi lock has no timeout, so it is only acquired when not held and only
            // released when held.
            if (wifi != null) { if (need && !wifi.isHeld()) wifi.acquire(); else if (!need && wifi.isHeld()) wifi.release(); }
        } catch (Exception ignored) {}
    }

    /**
     * Falls back to b on null or empty input; for example, str("", "Pelnoto") returns
     * "Pelnoto".
     */
    private String str(String a, String b) { return (a == null || a.isEmpty()) ? b : a; }

    /**
     * Prefers the small cover decoded at full size. Otherwise the big cover is decoded with
     * inSampleSize 4, which gives a quarter of the width and height and one sixteenth of the
     * pixels.
     */
    private Bitmap art() {
        if (id.isEmpty()) return null;
        File f = Sync.cover(this, id);
        boolean small = f.exists();
        if (!small) f = Sync.coverBig(this, id);
        if (!f.exists()) return null;
        // Catching Throwable also covers errors such as running out of memory while decoding; the
        // notification and session then simply have no art.
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inSampleSize = small ? 1 : 4;
            return BitmapFactory.decodeFile(f.getPath(), o);
        } catch (Throwable t) { return null; }
    }

    /**
     * The request code comes from the command's hashCode, so "prev", "toggle", "next" and "stop"
     * each get their own PendingIntent and do not overwrite each other's extras.
     */
    private PendingIntent cmd(String c) {
        Intent i = new Intent(this, PlaybackService.class).setAction(ACTION_CMD).putExtra("cmd", c);
        return PendingIntent.getService(this, c.hashCode(), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // ---------- Publizieren: Metadaten + Zustand/Aktionen ----------

    private Bitmap publish() {
        // Returns the decoded bitmap so build() can reuse it as the large icon without decoding
        // the file twice.
        Bitmap art = art();

        MediaMetadata.Builder md = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, id)
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, "Pelnoto")
                .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, art);
        // The URI is added next to the bitmap so clients can load the cover themselves through
        // CoverProvider.
        if (!id.isEmpty()) md.putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, CoverProvider.uri(id).toString());
        // For page playback the position stays -1 and no duration is set; both are only known for
        // native playback.
        long pos = -1;
        if (nat.active) { md.putLong(MediaMetadata.METADATA_KEY_DURATION, nat.duration()); pos = nat.position(); }
        session.setMetadata(md.build());

        // The native set adds SEEK_TO and SKIP_TO_QUEUE_ITEM, which match the only callbacks that
        // act solely on the native player.
        long actions = nat.active
                ? (PlaybackState.ACTION_STOP | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                    | PlaybackState.ACTION_PLAY_PAUSE
                    | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                    | PlaybackState.ACTION_SEEK_TO | PlaybackState.ACTION_PLAY_FROM_MEDIA_ID
                    | PlaybackState.ACTION_PLAY_FROM_SEARCH | PlaybackState.ACTION_SKIP_TO_QUEUE_ITEM)
                : (PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_STOP
                    | PlaybackState.ACTION_PLAY_PAUSE
                    | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                    | PlaybackState.ACTION_PLAY_FROM_MEDIA_ID | PlaybackState.ACTION_PLAY_FROM_SEARCH);
        // Lädt der native Player noch, wird BUFFERING gemeldet.
        int state = nat.active ? (nat.loading() ? PlaybackState.STATE_BUFFERING
                  : playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED)
                : playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
        // Speed is 1.0 while playing and 0 otherwise, so clients can extrapolate the position from
        // pos.
        PlaybackState.Builder ps = new PlaybackState.Builder()
                .setActions(actions)
                .setState(state, pos, playing ? 1.0f : 0f);
        // nat.index matches the queue item ids set in onNativeChanged(), where each id is the
        // queue index.
        if (nat.active) ps.setActiveQueueItemId(nat.index);   // laufenden Song in der Queue markieren
        session.setPlaybackState(ps.build());
        return art;
    }

    // ---------- Benachrichtigung / Sperrbildschirm ----------

    private Notification build() {
        // Publishing here keeps the session and the notification built from the same fields.
        Bitmap art = publish();

        // SINGLE_TOP brings an existing MainActivity forward instead of stacking a new one.
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Während einer Aufnahme zeigt die Benachrichtigung den Tagebuch-Zustand; solange nicht
        // pausiert, läuft eine Laufzeit-Anzeige mit.
        boolean rec = recording && Recorder.on();
        // Recording text is only shown when both the local flag and Recorder.on() agree; otherwise
        // the notification shows the track.
        Notification.Builder b = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_note)
                .setContentTitle(rec ? (Recorder.isPaused() ? "Tagebuch · pausiert" : "● Tagebuch nimmt auf") : title)
                .setContentText(rec ? (playing ? "♪ " + title : "Tippen zum Öffnen") : artist)
                .setContentIntent(open)
                .setDeleteIntent(cmd("stop"))    // Wischen: Dienst beenden, während einer Aufnahme im Vordergrund bleiben
                .setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setStyle(new Notification.MediaStyle()
                        .setMediaSession(session.getSessionToken())
                        .setShowActionsInCompactView(0, 1, 2));
        // The chronometer counts from now minus Recorder.ms(); for example, with 90,000 it starts
        // at 1:30. While paused, no running time is shown.
        if (rec && !Recorder.isPaused())
            b.setUsesChronometer(true).setShowWhen(true)
             .setWhen(System.currentTimeMillis() - Recorder.ms());
        if (art != null) b.setLargeIcon(art);
        // The order matters: prev, toggle and next become action indices 0, 1 and 2, which
        // setShowActionsInCompactView refers to.
        b.addAction(new Notification.Action.Builder(icn(android.R.drawable.ic_media_previous), "Zurück", cmd("prev")).build());
        b.addAction(new Notification.Action.Builder(icn(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play),
                playing ? "Pause" : "Abspielen", cmd("toggle")).build());
        b.addAction(new Notification.Action.Builder(icn(android.R.drawable.ic_media_next), "Weiter", cmd("next")).build());
        return b.build();
    }

    private Icon icn(int res) {
        return Icon.createWithResource(this, res);
    }

    // ---------- Android Auto: Bibliothek aus Dateien ----------

    @Override public BrowserRoot onGetRoot(String pkg, int uid, Bundle hints) {
        Bundle extras = new Bundle();
        // These extras ask Android Auto to show browsable nodes as a grid and playable items as a
        // list.
        extras.putBoolean("android.media.browse.CONTENT_STYLE_SUPPORTED", true);
        extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 2);      // Grid
        extras.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 1);       // Liste
        // Jede Verbindung stellt sicher, dass der Sync läuft.
        if (!Sync.running) Sync.background(this);
        // Every client gets the same root, so onLoadChildren always starts from ROOT.
        return new BrowserRoot(ROOT, extras);
    }

    @Override public void onLoadChildren(String parent, Result<List<MediaItem>> result) {
        // The library is read again on every browse request and handed to the native player, so
        // later native playback uses the same library as the one just browsed.
        Library lib = Library.load(this);
        nat.lib = lib;
        List<MediaItem> out = new ArrayList<>();

        if (ROOT.equals(parent)) {
            out.add(folder(RECENT, "Zuletzt gehört", null));
            out.add(folder(ALL, "Meine Musik", lib.songs.size() + " Songs"));
            if (!lib.playlists.isEmpty()) out.add(folder(LISTS, "Playlisten", null));

        } else if (RECENT.equals(parent)) {
            List<String> ids = lib.recentIds();
            if (ids.isEmpty()) ids = lib.allIds();       // noch nichts gehört → alles
            songs(out, lib, ids, RECENT);

        } else if (ALL.equals(parent)) {
            // "shuffle:all" is turned into a shuffled playback of all songs in playMedia().
            out.add(playable(SHUFFLE_ALL, "▶ Alles zufällig", lib.songs.size() + " Songs", null));
            songs(out, lib, lib.allIds(), ALL);

        } else if (LISTS.equals(parent)) {
            for (Library.Playlist p : lib.playlists)
                out.add(folder("pl:" + p.id, p.name, p.ids.size() + " Songs"));

        } else if (parent.startsWith("pl:")) {
            // substring(3) removes "pl:"; an unknown playlist id sends back an empty list.
            Library.Playlist p = lib.playlist(parent.substring(3));
            if (p != null) {
                // Example: "shuffle:pl:7" loses "shuffle:" in playMedia(), which leaves the
                // context "pl:7" for idsFor().
                out.add(playable("shuffle:pl:" + p.id, "▶ Zufällig abspielen", p.name, null));
                songs(out, lib, p.ids, "pl:" + p.id);
            }
        }
        result.sendResult(out);
    }

    /**
     * Folders are browsable only, so Auto opens them and calls onLoadChildren with this id.
     */
    private MediaItem folder(String id, String title, String sub) {
        return new MediaItem(new MediaDescription.Builder()
                .setMediaId(id).setTitle(title).setSubtitle(sub).build(), MediaItem.FLAG_BROWSABLE);
    }

    private MediaItem playable(String id, String title, String sub, String art) {
        MediaDescription.Builder b = new MediaDescription.Builder()
                .setMediaId(id).setTitle(title).setSubtitle(sub);
        // The cover URI is only set for real songs; shuffle entries pass null and have no icon.
        if (art != null) b.setIconUri(CoverProvider.uri(art));
        return new MediaItem(b.build(), MediaItem.FLAG_PLAYABLE);
    }

    /**
     * Ids that are not in byId are skipped. Each media id keeps its context, so playMedia() can
     * rebuild the surrounding list.
     */
    private void songs(List<MediaItem> out, Library lib, List<String> ids, String ctx) {
        for (String sid : ids) {
            Library.Song s = lib.byId.get(sid);
            if (s != null) out.add(playable(ctx + "|" + sid, s.title, s.channel, sid));
        }
    }

    // ---------- Wiedergabe aus dem Auto ----------

    /** Liefert die Id-Liste eines Wiedergabe-Kontexts („recent“/„all“/„pl:…“/„search:…“). */
    private List<String> idsFor(Library lib, String ctx) {
        // Fallbacks: an empty recent list or an unknown playlist gives all songs, and any other
        // context also gives all songs.
        if (ctx.equals(RECENT)) { List<String> r = lib.recentIds(); return r.isEmpty() ? lib.allIds() : r; }
        if (ctx.startsWith("pl:")) { Library.Playlist p = lib.playlist(ctx.substring(3)); return p == null ? lib.allIds() : p.ids; }
        // substring(7) removes "search:"; the query is searched again, not stored.
        if (ctx.startsWith("search:")) return lib.search(ctx.substring(7));
        return lib.allIds();
    }

    private void playMedia(String mediaId) {
        // A null media id is ignored before the page is paused.
        if (mediaId == null) return;
        Library lib = Library.load(this);
        MainActivity.remote("pause");   // Auto übernimmt die Ausgabe — die Seite wird still
        if (mediaId.startsWith("shuffle:")) {            // „alles zufällig“ / Playlist zufällig
            String ctx = mediaId.substring("shuffle:".length());
            // Index -1 together with true starts a shuffled playback labelled "Zufall".
            nat.playList(ctx.equals(ALL) ? lib.allIds() : idsFor(lib, ctx), -1, "Zufall", true);
        } else {                                          // „ctx|trackId“ aus dem Browser
            String ctx = ALL;
            // lastIndexOf takes the song id after the last '|'. For example, "pl:7|abc" gives the
            // context "pl:7" and the id "abc"; with no bar, or a bar at position 0, the context
            // stays ALL and the whole string is the song id.
            int bar = mediaId.lastIndexOf('|');
            if (bar > 0) { ctx = mediaId.substring(0, bar); mediaId = mediaId.substring(bar + 1); }
            List<String> ids = idsFor(lib, ctx);
            int at = ids.indexOf(mediaId);
            // A song missing from its context is put in front of a new list, so the list returned
            // by idsFor() is not modified.
            if (at < 0) { ids = new ArrayList<>(ids); ids.add(0, mediaId); at = 0; }
            nat.playList(ids, at, ctx, false);
        }
        // The native player has just been started, so the service must be in the foreground.
        ensureStarted();
    }

    private void playSearch(String query) {
        Library lib = Library.load(this);
        MainActivity.remote("pause");   // siehe playMedia
        // A blank query and a query with no hits both fall back to a shuffle of all songs.
        if (query != null && !query.trim().isEmpty()) {
            List<String> ids = lib.search(query);
            if (ids.isEmpty()) nat.playList(lib.allIds(), -1, "Zufall", true);
            else nat.playList(ids, 0, "search:" + query, false);
        } else {
            nat.playList(lib.allIds(), -1, "Zufall", true);
        }
        ensureStarted();
    }

    /** Play ohne Auswahl: zuletzt Gehörtes (sonst alles) nur LADEN, abspielen erst auf Tastendruck.
     *  Liefert false, wenn die Bibliothek leer ist. */
    private boolean startDefault() {
        // The queue is loaded and paused here; onPlay() then sees hasQueue() as true and calls
        // nat.play().
        Library lib = Library.load(this);
        List<String> ids = lib.recentIds();
        if (ids.isEmpty()) ids = lib.allIds();
        if (ids.isEmpty()) return false;
        nat.playList(ids, 0, RECENT, false);
        nat.pause();   // laden ohne loszuspielen
        ensureStarted();
        return true;
    }

    /**
     * The start intent carries no action or extras, so onStartCommand goes straight to
     * goForeground().
     */
    private void ensureStarted() {
        if (foreground) return;
        try { startForegroundService(new Intent(this, PlaybackService.class)); } catch (Exception ignored) {}
    }

    // ---------- NativePlayer.Listener ----------

    @Override public void onNativeChanged() {
        // When the native player turns off, only the display is refreshed; the stored track stays
        // as it was.
        if (!nat.active) { refresh(); return; }   // nativ aus → nur Anzeige aktualisieren
        Library.Song cur = nat.current();
        if (cur != null) take(cur.id, cur.title, cur.channel, nat.isPlaying());
        List<MediaSession.QueueItem> q = new ArrayList<>();
        Library lib = nat.lib();
        // At most 100 items are sent. Each item id is the queue index, so onSkipToQueueItem(qid)
        // and setActiveQueueItemId(nat.index) use the same numbers, and songs missing from the
        // library leave gaps.
        for (int i = 0; i < nat.queue.size() && i < 100; i++) {   // Queue für die Session begrenzen
            Library.Song s = lib.byId.get(nat.queue.get(i));
            if (s != null) q.add(new MediaSession.QueueItem(new MediaDescription.Builder()
                    .setMediaId(s.id).setTitle(s.title).setSubtitle(s.channel)
                    .setIconUri(CoverProvider.uri(s.id)).build(), i));
        }
        session.setQueue(q);
        session.setQueueTitle("Pelnoto");
        // Auch während des Ladens als spielend melden.
        playing = nat.isPlaying() || nat.loading();
        // refresh() rebuilds the session state and notification from the values just taken, and
        // updates the locks.
        refresh();
    }

    // ---------- Statische Ports ----------

    /** Die Seite meldet, was im Player läuft. Läuft der native Player, wird er nur bei
     *  "playing" gestoppt, sonst bleibt die Meldung unbeachtet. Startet den Dienst bei Bedarf. */
    static void update(final Context ctx, final String id, final String title, final String artist, final boolean playing) {
        // Posted to the main thread so fields like inst, playing and foreground are only touched
        // there.
        MAIN.post(new Runnable() { @Override public void run() {
            if (inst != null) {
                if (inst.nat.active) {
                    // While native playback runs, a non-playing report from the page is ignored; a
                    // playing report stops the native player so the page takes over.
                    if (!playing) return;
                    inst.nat.stop();
                }
                inst.take(id, title, artist, playing);
                // The first report moves the service into the foreground; later ones only refresh
                // it.
                if (!inst.foreground) inst.goForeground(); else inst.refresh();
            } else {
                Intent i = new Intent(ctx, PlaybackService.class)
                        .putExtra("id", id).putExtra("title", title).putExtra("artist", artist)
                        .putExtra("playing", playing);
                // The new instance receives these extras in onStartCommand, which calls take().
                try { ctx.startForegroundService(i); } catch (Exception ignored) {}
            }
        }});
    }

    /** Setzt das Aufnahme-Flag und hebt den Dienst in den Vordergrund; startet ihn nur beim Einschalten. */
    static void setRecording(final Context ctx, final boolean on) {
        MAIN.post(new Runnable() { @Override public void run() {
            if (inst != null) {
                // Turning recording off on a running service still calls goForeground(), which
                // drops the microphone type and may release the locks.
                inst.recording = on;
                inst.goForeground();
            } else {
                // With no running service, turning recording off needs no action.
                if (!on) return;
                Intent i = new Intent(ctx, PlaybackService.class).putExtra("rec", true);
                try { ctx.startForegroundService(i); } catch (Exception ignored) {}
            }
        }});
    }

    /** Benachrichtigung und Session auffrischen, falls der Dienst läuft. */
    static void touch() { MAIN.post(new Runnable() { @Override public void run() { if (inst != null) inst.refresh(); } }); }

    /** Lautstärke/Boost wurde geändert → laufende Wiedergabe an den neuen Wert anpassen. */
    static void boostChanged() { MAIN.post(new Runnable() { @Override public void run() { if (inst != null) inst.nat.applyBoost(); } }); }

    /** Dienst beenden, außer der native Player ist aktiv. */
    static void stop(Context ctx) {
        // While the native player is active, the service keeps running and this call has no
        // effect.
        if (inst != null && inst.nat.active) return;
        try { ctx.stopService(new Intent(ctx, PlaybackService.class)); } catch (Exception ignored) {}
    }

    @Override public void onDestroy() {
        // Clears inst only if no newer instance has replaced it.
        if (inst == this) inst = null;
        if (nat != null) nat.stop();
        playing = false;
        recording = false;
        // With playing and recording both false, locks() releases any held lock.
        locks();   // Wake-/Wifi-Lock freigeben
        // Deactivating and releasing the session disconnects browser clients and controllers.
        if (session != null) { session.setActive(false); session.release(); }
        super.onDestroy();
    }
}
