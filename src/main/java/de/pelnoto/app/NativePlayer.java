/*
 * Plays a queue of song IDs with one MediaPlayer at a time, preferring a local file over a server
 * stream. playList, next, prev and skipTo move index and call load, which releases the old player,
 * requests audio focus and prepares a new one asynchronously. The prepared, completion and error
 * callbacks compare their player with mp, so a replaced player is ignored. Every state change ends
 * in changed() for the listener.
 */
package de.pelnoto.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.LoudnessEnhancer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Spielt die Warteschlange mit einem MediaPlayer ab.
 *
 * Bevorzugt lokale Dateien, lädt ersatzweise vom Server.
 *
 * Bei einem Fehler wird an derselben Stelle neu geladen und erst nach
 * mehreren Versuchen zum nächsten Titel weitergegangen.
 */
class NativePlayer {
    interface Listener { void onNativeChanged(); }

    private final Context ctx;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AudioManager am;

    private MediaPlayer mp;
    private LoudnessEnhancer boost;     // Lautheit; bis 100 % ungenutzt
    private boolean prepared = false;
    private boolean wantPlay = false;   // Benutzerwunsch (Audiofokus darf ihn zeitweise aufheben)
    private boolean noisyOn = false;    // Empfänger für „Kopfhörer abgezogen“ registriert
    /**
     * Counts consecutive failures of the current load; a successful prepare or giving up resets
     * it.
     */
    private int retries = 0;

    Library lib;
    final List<String> queue = new ArrayList<>();
    int index = -1;
    String label = "";
    /**
     * Pending retries and skips check this flag, so a stop in the meantime prevents them from
     * loading.
     */
    boolean active = false;

    private final BroadcastReceiver noisyRx = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pause();
        }
    };

    NativePlayer(Context ctx, Listener listener) {
        this.ctx = ctx.getApplicationContext();
        this.listener = listener;
        am = (AudioManager) this.ctx.getSystemService(Context.AUDIO_SERVICE);
    }

    Library lib() {
        if (lib == null) lib = Library.load(ctx);
        return lib;
    }

    String currentId() {
        return index < 0 || index >= queue.size() ? null : queue.get(index);
    }

    Library.Song current() {
        String id = currentId();
        return id == null ? null : lib().byId.get(id);
    }

    boolean isPlaying() {
        try { return mp != null && prepared && mp.isPlaying(); } catch (Exception e) { return false; }
    }

    boolean hasQueue() { return !queue.isEmpty(); }

    /** Läuft ein Wunsch, aber hat noch keinen Ton → zählt als „tut was“. */
    boolean loading() { return mp != null && !prepared && wantPlay; }

    long position() {
        try { return mp != null && prepared ? mp.getCurrentPosition() : 0; } catch (Exception e) { return 0; }
    }

    long duration() {
        // Uses the player's own duration once it is prepared and positive, otherwise the library
        // value, so a length exists while loading.
        try { if (mp != null && prepared && mp.getDuration() > 0) return mp.getDuration(); } catch (Exception e) {}
        Library.Song s = current();
        return s == null ? 0 : s.durMs;
    }

    // --- Warteschlange ----------------------------------------------------

    void playList(List<String> ids, int startIndex, String label, boolean shuffle) {
        lib = Library.load(ctx);            // frisch laden
        queue.clear();
        // IDs missing from the fresh library are dropped before startIndex is clamped, e.g.
        // startIndex 7 with 5 remaining songs starts at index 4, and -1 starts at 0.
        for (String id : ids) if (lib.byId.containsKey(id)) queue.add(id);
        if (queue.isEmpty()) return;
        index = Math.max(0, Math.min(startIndex, queue.size() - 1));
        if (shuffle) {                      // gewählter Titel zuerst, außer bei „Zufall…“ oder ohne Startindex
            // The removed song is put last rather than dropped when it is not placed first, and
            // playback always starts at position 0 of the new order.
            String cur = queue.remove(index);
            Collections.shuffle(queue);
            if (startIndex >= 0 && !label.startsWith("Zufall")) queue.add(0, cur); else { queue.add(cur); }
            index = 0;
        }
        this.label = label;
        active = true;
        load(0);
    }

    void play() {
        if (!hasQueue()) return;
        active = true;
        // Without a player (after stop or a failed load), play rebuilds it through load. Otherwise
        // it only resumes, and a player still preparing is started by the prepared callback
        // because wantPlay is now true.
        if (mp == null) { load(0); return; }
        if (!focus()) return;
        wantPlay = true;
        try { if (prepared) mp.start(); } catch (Exception ignored) {}
        noisy(true);
        changed();
    }

    void pause() {
        wantPlay = false;
        try { if (mp != null && prepared && mp.isPlaying()) mp.pause(); } catch (Exception ignored) {}
        noisy(false);
        changed();
    }

    void next() {
        if (!hasQueue()) return;
        index = index + 1 < queue.size() ? index + 1 : 0;     // im Ring weiter
        load(0);
    }

    void prev() {
        if (!hasQueue()) return;
        if (position() > 4000) { seek(0); return; }           // nach 4 s: an den Anfang
        // At index 0 prev reloads the first song instead of wrapping to the end, unlike next.
        index = index > 0 ? index - 1 : 0;
        load(0);
    }

    void skipTo(long qid) {
        if (qid < 0 || qid >= queue.size()) return;
        index = (int) qid;
        load(0);
    }

    void seek(long ms) {
        try { if (mp != null && prepared) mp.seekTo((int) ms); } catch (Exception ignored) {}
        changed();
    }

    void stop() {
        wantPlay = false;
        active = false;
        release();
        abandon();
        noisy(false);
        changed();
    }

    // --- Laden ------------------------------------------------------------

    /** Lädt den aktuellen Titel neu und spielt ab place (ms) weiter. */
    private void load(long place) {
        String id = currentId();
        if (id == null) return;
        main.removeCallbacksAndMessages(this);   // a retry or skip still pending belongs to the old load
        // Release happens before the focus request, so a denied focus leaves mp null until the
        // next play or load.
        release();
        if (!focus()) return;
        wantPlay = true;

        mp = new MediaPlayer();
        mp.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        mp.setWakeMode(ctx, PowerManager.PARTIAL_WAKE_LOCK);   // CPU bleibt bei gesperrtem Schirm wach
        final MediaPlayer p = mp;
        try {
            File local = Sync.song(ctx, id);
            // Files of 1024 bytes or less are treated as absent and streamed instead.
            if (local.exists() && local.length() > 1024) {
                p.setDataSource(local.getPath());
            } else {
                // Server-Quelle: Session-Cookie mitschicken
                Map<String, String> h = new HashMap<>();
                String ck = Sync.cookie(ctx);
                if (!ck.isEmpty()) h.put("Cookie", ck);
                p.setDataSource(ctx, Uri.parse(
                        Sync.prefs(ctx).getString("server", MainActivity.HOME) + "api/library/file?id=" + id), h);
            }
        } catch (Exception e) {
            failed(p);
            return;
        }
        p.setOnPreparedListener(mpr -> {
            // A player released by a later load may still fire; only the current one may touch
            // shared state.
            if (mpr != mp) return;              // veralteter Player
            prepared = true;
            retries = 0;
            applyBoost();
            if (place > 0) mpr.seekTo((int) place);
            if (wantPlay) { mpr.start(); noisy(true); }
            changed();
        });
        // Completion goes through next, which wraps to index 0 after the last song.
        p.setOnCompletionListener(mpr -> { if (mpr == mp) next(); });
        // Returning true marks the error handled, so MediaPlayer does not also call the completion
        // listener.
        p.setOnErrorListener((mpr, what, extra) -> { if (mpr == mp) failed(mpr); return true; });
        prepared = false;
        p.prepareAsync();
        changed();
    }

    /** Bei Fehlern bis zu zweimal an derselben Stelle neu laden, dann zum nächsten Titel. */
    private void failed(MediaPlayer p) {
        // position is read before release, because afterwards it returns 0. If the player never
        // prepared, place is 0 and the retry starts from the beginning.
        long place = position();
        release();
        if (++retries <= 2) {
            // Delays grow with the count: 2 s after the first failure, 4 s after the second, and a
            // third failure gives up. The load runs only if active and wantPlay are still true
            // when the delay ends and no other load has started meanwhile.
            main.postAtTime(() -> {
                if (active && wantPlay) load(place);
            }, this, SystemClock.uptimeMillis() + 2000L * retries);
            return;
        }
        retries = 0;
        // With a single-song queue nothing advances, and mp stays null until play is called.
        if (queue.size() > 1) main.postAtTime(() -> { if (active && wantPlay) next(); },   // aufgeben, zum nächsten
                this, SystemClock.uptimeMillis() + 500);
        changed();
    }

    private void release() {
        if (boost != null) {
            try { boost.release(); } catch (Exception ignored) {}
            boost = null;
        }
        if (mp != null) {
            try { mp.reset(); mp.release(); } catch (Exception ignored) {}
            mp = null;
        }
        prepared = false;
    }

    /** Lautheit anwenden (Boost ist nur über 100 % wirksam). */
    void applyBoost() {
        int pct = Sync.prefs(ctx).getInt("boost", 100);
        try {
            if (mp == null) return;
            // At or below 100 % the enhancer is only disabled, never created, so normal volume
            // adds no effect.
            if (pct <= 100) {
                if (boost != null) boost.setEnabled(false);
                return;
            }
            if (boost == null) boost = new LoudnessEnhancer(mp.getAudioSessionId());
            // 100 % = 0 mB, 200 % ≈ 602 mB (+6 dB)
            boost.setTargetGain((int) Math.round(Math.log10(pct / 100.0) * 2000));
            boost.setEnabled(true);
        } catch (Exception ignored) {}    // Effekt nicht verfügbar → einfach normal
    }

    // --- Audiofokus (Anrufe, andere Apps) ---------------------------------

    private AudioFocusRequest focusReq;
    private boolean pausedByFocus = false;   // nur fortsetzen, wenn der Fokusverlust pausiert hatte
    private final AudioManager.OnAudioFocusChangeListener onFocus = focusChange -> {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {          // richtig weg
            pause();
            // The request is also abandoned here, so the next play or load must request focus
            // again.
            abandon();
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            // Only a song that is actually playing is marked, so a transient loss while paused
            // never leads to an automatic resume.
            if (isPlaying()) { pausedByFocus = true; pause(); }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            // Ducking: leiser weiterspielen statt Pause
            try { if (mp != null) mp.setVolume(0.25f, 0.25f); } catch (Exception ignored) {}
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            try { if (mp != null) mp.setVolume(1f, 1f); } catch (Exception ignored) {}
            if (pausedByFocus) { pausedByFocus = false; play(); }   // nur, wenn die Pause vom Fokusverlust kam
        }
    };

    private boolean focus() {
        // The request is built once and reused, so abandon gives up the same request that was
        // granted. Its listener runs on the main handler.
        if (focusReq == null) focusReq = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setOnAudioFocusChangeListener(onFocus, main)
                .setWillPauseWhenDucked(false).build();
        // Only an immediate grant counts; any other result makes load and play return without
        // starting.
        return am.requestAudioFocus(focusReq) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void abandon() {
        if (focusReq != null) am.abandonAudioFocusRequest(focusReq);
    }

    /** Empfänger für AUDIO_BECOMING_NOISY an- bzw. abmelden. */
    private void noisy(boolean on) {
        // noisyOn changes only after a successful call, so repeated play or pause neither
        // registers twice nor unregisters a receiver that is not registered.
        if (on == noisyOn) return;
        try {
            if (on) ctx.registerReceiver(noisyRx, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            else ctx.unregisterReceiver(noisyRx);
            noisyOn = on;
        } catch (Exception ignored) {}
    }

    private void changed() { if (listener != null) listener.onNativeChanged(); }
}
