/*
 * Runs PlaybackService beside a launched MainActivity and drives it through intents, the page
 * bridge, its MediaSession callback and the browsing API. The ShadowMediaPlayer provider records
 * every DataSource handed to a player and reports 60 s per song, so tests can tell stored files
 * from streams. The tests cover the notification's text and buttons, which commands reach the page
 * and which the NativePlayer, playlists and queues, browsing from the cached library, audio focus,
 * retries of failing songs and loudness boost.
 */
package de.pelnoto.app;

import static de.pelnoto.app.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.audiofx.LoudnessEnhancer;
import android.media.browse.MediaBrowser.MediaItem;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.service.media.Kept;
import android.service.media.MediaBrowserService;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The playback service: notification, buttons, media session, car browsing and native playback. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {
    ActivityController<MainActivity> act;
    ServiceController<PlaybackService> svc;
    List<DataSource> sources = new ArrayList<>();

    @Before public void start() throws Exception {
        act = launch();
        // Sources are recorded in load order, so sources.get(0) is the first song loaded; the
        // fixed 60000 ms duration keeps seeks and positions inside a song.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> { sources.add(ds); return new ShadowMediaPlayer.MediaInfo(60000, 0); });
    }

    /**
     * Only a service built through service() is destroyed here.
     */
    @After public void end() { if (svc != null) svc.destroy(); }

    PlaybackService service(Intent i) {
        // Runs create and one start command with id 1; later commands go through withIntent with
        // rising start ids.
        svc = Robolectric.buildService(PlaybackService.class, i).create().startCommand(0, 1);
        return svc.get();
    }

    static Notification note() {
        return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(PlaybackService.NOTE_ID);
    }

    static String title() { return note().extras.getCharSequence(Notification.EXTRA_TITLE).toString(); }

    /**
     * The second action is the play or pause button: its title reads Pause while playing and
     * Abspielen when paused.
     */
    static String toggle() { return note().actions[1].title.toString(); }

    static MediaSession.Callback session(PlaybackService s) throws Exception {
        // The callback sits three private fields below the service's session field; Host.field
        // reads each by name on its exact class.
        return field(field(field(s, "session"), "mCallback"), "mCallback");
    }

    static NativePlayer nat(PlaybackService s) throws Exception { return field(s, "nat"); }

    static Intent cmd(String c) {
        return new Intent(app(), PlaybackService.class).setAction(PlaybackService.ACTION_CMD).putExtra("cmd", c);
    }

    @Test public void pageReportsShowInNotification() throws Exception {
        MainActivity.Bridge b = bridge(act.get());
        b.playState(false);     // nothing reported yet: ignored
        idle();
        assertNull(shadowOf(app()).peekNextStartedService());
        b.nowPlaying("{\"id\":\"" + MORGEN + "\",\"title\":\"Morgenlicht\",\"artist\":\"Die Pelnotos\"}");
        idle();
        // nowPlaying asked the app to start the service; that intent is run here, so the
        // notification shows the page's title and artist and a cover as large icon.
        service(shadowOf(app()).getNextStartedService());
        assertEquals("Morgenlicht", title());
        assertEquals("Die Pelnotos", note().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Pause", toggle());
        assertNotNull(note().extras.getParcelable(Notification.EXTRA_LARGE_ICON));
        b.playState(false);
        idle();
        assertEquals("Morgenlicht", title());
        assertEquals("Abspielen", toggle());
    }

    @Test public void notificationButtonsReachPageOrPlayer() throws Exception {
        PlaybackService s = service(new Intent(app(), PlaybackService.class).putExtra("rec", true));
        svc.withIntent(cmd("next")).startCommand(0, 2);
        idle();
        // With the activity alive and nothing playing natively, next is forwarded to the page as a
        // guarded kfRemote call.
        assertEquals("window.kfRemote&&window.kfRemote('next')", lastJs(act.get()));
        svc.withIntent(cmd("stop")).startCommand(0, 3);
        assertFalse(shadowOf(s).isStoppedBySelf());    // a take keeps it in the foreground
        // The take ends with rec false, so a later stop can end the service.
        svc.withIntent(new Intent(app(), PlaybackService.class).putExtra("rec", false)).startCommand(0, 4);

        // Playing from the all list starts native playback; next goes from MORGEN to ABEND
        // (Abendrot) in that list's order and prev back to Morgenlicht.
        session(s).onPlayFromMediaId("all|" + MORGEN, null);
        idle();
        svc.withIntent(cmd("next")).startCommand(0, 5);
        idle();
        assertEquals("Abendrot", title());
        svc.withIntent(cmd("toggle")).startCommand(0, 6);
        idle();
        assertFalse(nat(s).isPlaying());
        svc.withIntent(cmd("prev")).startCommand(0, 7);
        idle();
        assertEquals("Morgenlicht", title());
        svc.withIntent(cmd("stop")).startCommand(0, 8);
        assertFalse(nat(s).active);
        // A stop during native playback ends the player and stops the service itself.
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test public void sessionControlsThePlayerOrThePage() throws Exception {
        PlaybackService s = service(new Intent(app(), PlaybackService.class));
        MediaSession.Callback cb = session(s);
        cb.onPlay();     // the activity lives: the page plays
        idle();
        assertEquals("window.kfRemote&&window.kfRemote('play')", lastJs(act.get()));
        cb.onSkipToPrevious();
        idle();
        assertEquals("window.kfRemote&&window.kfRemote('prev')", lastJs(act.get()));

        // Playlist 7 lists NACHT then MORGEN, so the queue is that playlist with MORGEN current;
        // queue item 0 is NACHT, shown as Nachtflug.
        cb.onPlayFromMediaId("pl:7|" + MORGEN, null);
        idle();
        NativePlayer n = nat(s);
        assertEquals(List.of(NACHT, MORGEN), n.queue);
        assertEquals(MORGEN, n.currentId());
        cb.onSkipToQueueItem(0);
        idle();
        assertEquals("Nachtflug", title());
        // The seek lands at 30000 ms, inside the 60 s duration the provider reports.
        cb.onSeekTo(30000);
        idle();
        assertEquals(30000, n.position());
        cb.onPause();
        assertFalse(n.isPlaying());
        cb.onPlay();
        assertTrue(n.isPlaying());
        cb.onStop();     // pauses only; the service keeps running
        assertFalse(n.isPlaying());
        assertFalse(shadowOf(s).isStoppedBySelf());
        // From NACHT, next moves on to MORGEN, the following item in the playlist queue.
        cb.onSkipToNext();
        idle();
        assertEquals("Morgenlicht", title());
    }

    @Test public void playWithoutActivityStartsRecentSongsNatively() throws Exception {
        PlaybackService s = service(new Intent(app(), PlaybackService.class));
        // With the activity gone, onPlay starts the recent list, MORGEN then NACHT, on the native
        // player.
        act.pause().stop().destroy();
        session(s).onPlay();
        idle();
        assertEquals(List.of(MORGEN, NACHT), nat(s).queue);
        assertTrue(nat(s).isPlaying());
    }

    @Test public void carBrowsesTheCachedLibrary() throws Exception {
        PlaybackService s = service(new Intent(app(), PlaybackService.class));
        MediaBrowserService.BrowserRoot root = s.onGetRoot("com.example.car", 1, null);
        settle();       // the sync it starts ends here, not in a later test
        assertEquals(PlaybackService.ROOT, root.getRootId());
        assertTrue(root.getExtras().getBoolean("android.media.browse.CONTENT_STYLE_SUPPORTED"));
        // The root has three folders; all and each playlist begin with a shuffle entry, and child
        // ids join the folder and the song id with a bar, which onPlayFromMediaId reads to pick
        // the queue.
        assertEquals(List.of("recent", "all", "lists"), children(s, "root"));
        assertEquals(List.of("recent|" + MORGEN, "recent|" + NACHT), children(s, "recent"));
        assertEquals(List.of("shuffle:all", "all|" + MORGEN, "all|" + ABEND, "all|" + NACHT), children(s, "all"));
        assertEquals(List.of("pl:7"), children(s, "lists"));
        assertEquals(List.of("shuffle:pl:7", "pl:7|" + NACHT, "pl:7|" + MORGEN), children(s, "pl:7"));
        // An unknown playlist id answers an empty list.
        assertEquals(List.of(), children(s, "pl:nope"));
        Kept<List<MediaItem>> kept = new Kept<>(s);
        s.onLoadChildren("all", kept);
        // Index 1 is the first song after the shuffle entry; its icon is the cover provider's URI
        // and it can be played.
        assertEquals(CoverProvider.uri(MORGEN), kept.value.get(1).getDescription().getIconUri());
        assertTrue(kept.value.get(1).isPlayable());
    }

    static List<String> children(PlaybackService s, String parent) {
        // Kept catches what onLoadChildren sends; only the media ids are returned.
        Kept<List<MediaItem>> kept = new Kept<>(s);
        s.onLoadChildren(parent, kept);
        List<String> ids = new ArrayList<>();
        for (MediaItem i : kept.value) ids.add(i.getMediaId());
        return ids;
    }

    @Test public void nativePlaybackUsesStoreOrStreamAndFollowsFocus() throws Exception {
        PlaybackService s = service(new Intent(app(), PlaybackService.class));
        // Sync.cookie falls back on this stored value when the WebView has no cookie for the
        // server, and it is then sent with a stream.
        Sync.prefs(app()).edit().putString("cookie", "sid=7").commit();
        // ABEND's file is removed so that playing it must stream from the server.
        Sync.song(app(), ABEND).delete();
        session(s).onPlayFromSearch("pelnotos", new Bundle());
        idle();
        NativePlayer n = nat(s);
        assertEquals(List.of(MORGEN, NACHT), n.queue);
        // MORGEN is stored, so the first source is its local file path.
        assertEquals(DataSource.toDataSource(Sync.song(app(), MORGEN).getPath()), sources.get(0));
        assertTrue(n.isPlaying());
        assertEquals("Morgenlicht", title());
        session(s).onPlayFromMediaId("all|" + ABEND, null);
        idle();
        // The stream uses the server's file endpoint without dl=1 and carries the stored cookie as
        // a header.
        assertEquals(DataSource.toDataSource(app(), Uri.parse(server.url() + "api/library/file?id=" + ABEND),
            Map.of("Cookie", "sid=7")), sources.get(1));

        AudioManager am = app().getSystemService(AudioManager.class);
        AudioManager.OnAudioFocusChangeListener focus =
            shadowOf(am).getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener();
        // A transient loss pauses and regaining focus resumes; the becoming-noisy broadcast
        // pauses, and nothing here resumes it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(n.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(n.isPlaying());
        app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertFalse(n.isPlaying());
        session(s).onPlayFromSearch("", null);     // blank: everything shuffled
        idle();
        assertEquals(3, n.queue.size());
    }

    @Test public void failingSongIsRetriedThenSkipped() throws Exception {
        // Every load of MORGEN's stored file throws, so each attempt fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(Sync.song(app(), MORGEN).getPath()), new IOException("kaputt"));
        PlaybackService s = service(new Intent(app(), PlaybackService.class));
        session(s).onPlayFromMediaId("all|" + MORGEN, null);
        // Fails at once, again after 2 s and after 4 s more; half a second later comes the next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6400));
        // Attempts come at 0, 2000 and 6000 ms and the next song at 6500 ms, so at 6400 ms MORGEN
        // is still current and 200 ms later ABEND plays.
        assertEquals(MORGEN, nat(s).currentId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(ABEND, nat(s).currentId());
        assertTrue(nat(s).isPlaying());
    }

    @Test public void skipDuringRetryDelayKeepsTheChosenSong() throws Exception {
        ShadowMediaPlayer.addException(DataSource.toDataSource(Sync.song(app(), MORGEN).getPath()), new IOException("kaputt"));
        PlaybackService s = service(new Intent(app(), PlaybackService.class));
        session(s).onPlayFromMediaId("all|" + MORGEN, null);
        idle();
        session(s).onSkipToNext();      // within the 2 s before the retry
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(ABEND, nat(s).currentId());
        // Had the retry due at 2000 ms reloaded ABEND, its position after 3000 ms would be about
        // 1000 ms; at least 2500 shows it played on from the skip.
        assertTrue(nat(s).position() >= 2500);      // not reloaded by the failed song's retry
    }

    @Test public void boostIsClampedAndApplied() throws Exception {
        PlaybackService s = service(new Intent(app(), PlaybackService.class));
        session(s).onPlayFromMediaId("all|" + MORGEN, null);
        idle();
        MainActivity.Bridge b = bridge(act.get());
        // 500 % is clamped to 300 and stored as boost; the enhancer's gain in millibels follows
        // 20·log10(3) ≈ 9.54 dB, hence 954.
        b.setBoost(500);
        idle();
        assertEquals(300, Sync.prefs(app()).getInt("boost", 0));
        LoudnessEnhancer fx = field(nat(s), "boost");
        assertTrue(fx.getEnabled());
        assertEquals(954, fx.getTargetGain(), 0.5);     // +9.54 dB for 300 %
        // 50 % is raised to the floor of 100, where the enhancer is switched off.
        b.setBoost(50);
        idle();
        assertEquals(100, Sync.prefs(app()).getInt("boost", 0));
        assertFalse(fx.getEnabled());
    }
}
