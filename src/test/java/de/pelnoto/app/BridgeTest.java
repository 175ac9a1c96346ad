/*
 * Calls the PelnotoApp bridge of a launched app the way the page would, and checks what reaches
 * Android and what comes back to the page as JavaScript. Covered are downloads with the session
 * cookie, the keep-awake flag, speech and voice choice, voice notes from start to upload, dropping
 * and re-syncing stored songs, and microphone and permission events.
 */
package de.pelnoto.app;

import static de.pelnoto.app.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.WindowManager;
import android.webkit.CookieManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The page's calls on the PelnotoApp bridge of the launched app. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    @Test public void downloadOfOwnHostCarriesCookieIntoPelnotoFolder() throws Exception {
        MainActivity a = launch().get();
        CookieManager.getInstance().setCookie(MainActivity.HOME, "sid=42");
        ShadowDownloadManager dm = shadowOf(a.getSystemService(DownloadManager.class));
        // A URL on another host makes no download request; only the app's own server is downloaded
        // from.
        bridge(a).download("https://elsewhere.example/x.mp3", "x");
        assertEquals(0, dm.getRequestCount());
        bridge(a).download(MainActivity.HOME + "api/library/file?id=" + MORGEN + "&dl=1", "AC/DC: Live?");
        assertEquals(1, dm.getRequestCount());
        ShadowDownloadManager.ShadowRequest r = shadowOf(dm.getRequest(0));
        assertTrue(r.getRequestHeaders().toString().contains("sid=42"));
        // "AC/DC: Live?" loses its slash, colon and question mark to become "ACDC Live", which is
        // both the title and the file name under Download/Pelnoto.
        assertEquals("ACDC Live", r.getTitle());
        assertTrue(r.getDestination().getPath().endsWith("/Download/Pelnoto/ACDC Live"));
    }

    @Test public void keepAwakeSetsAndClearsScreenFlag() throws Exception {
        MainActivity a = launch().get();
        bridge(a).keepAwake(true);
        // The main looper is idled so that any window change posted to it has run before the flags
        // are read.
        idle();
        assertNotEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        bridge(a).keepAwake(false);
        idle();
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test public void speechWaitsForEngineListsGermanVoicesAndKeepsChoice() throws Exception {
        Voice net = new Voice("de-de-x-deb-network", Locale.GERMANY, 400, 0, true, Collections.emptySet());
        Voice local = new Voice("de-de-x-nfh-local", Locale.GERMANY, 300, 0, false, Collections.emptySet());
        // The US voice has the highest quality, 500, but is left out as not German, so with no
        // stored choice the network voice at 400 wins over the local one at 300.
        ShadowTextToSpeech.addVoice(new Voice("en-us-x-a", Locale.US, 500, 0, false, Collections.emptySet()));
        ShadowTextToSpeech.addVoice(net);
        ShadowTextToSpeech.addVoice(local);
        MainActivity a = launch().get();
        // Before the engine reports init the voice list is empty and say only holds its text;
        // onInit(SUCCESS) below releases it.
        assertEquals("[]", bridge(a).voices());
        bridge(a).say("Hallo");
        idle();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNull(shadowOf(tts).getLastSpokenText());
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Hallo", shadowOf(tts).getLastSpokenText());
        assertEquals(net, shadowOf(tts).getCurrentVoice());          // best score without a choice
        String list = bridge(a).voices();
        assertTrue(list.contains("deb-network · sehr gut, online"));
        assertTrue(list.contains("nfh-local · gut, offline"));
        assertFalse(list.contains("en-us"));
        bridge(a).setVoice("de-de-x-nfh-local");
        idle();
        // setVoice keeps the name under the "voice" preference and applies it to the running
        // engine.
        assertEquals("de-de-x-nfh-local", Sync.prefs(a).getString("voice", null));
        assertEquals(local, shadowOf(tts).getCurrentVoice());
    }

    @Test public void voiceNoteIsRecordedUploadedAndAnnounced() throws Exception {
        MainActivity a = launch().get();
        MainActivity.Bridge b = bridge(a);
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // While paused the take reports level 0 and "paused" in its state.
        assertEquals("ok", b.recStart());
        assertTrue(b.recPause());
        assertEquals(0, b.recLevel());
        assertTrue(new JSONObject(b.recState()).getBoolean("paused"));
        assertTrue(b.recResume());
        Files.write(Recorder.current().toPath(), new byte[700]);
        // recStop takes the note's fields as JSON; Sync.uploadNotes sends each field as a query
        // parameter and the audio as the POST body, and the server's notes folder then holds
        // k1.aac and k1.json named after the key.
        assertEquals("ok", b.recStop("{\"key\":\"k1\",\"title\":\"Idee\"}"));
        settle();
        assertEquals(700, new File(notes, "k1.aac").length());
        assertTrue(new String(Files.readAllBytes(new File(notes, "k1.json").toPath())).contains("Idee"));
        // The recorder folder is empty because a note is deleted locally only after the server
        // accepts it; the page is then told with kfNotesChanged.
        assertEquals(0, Recorder.dir(a).list().length);
        assertTrue(lastJs(a).contains("kfNotesChanged"));

        assertEquals("ok", b.recStart());
        assertEquals("err:Aufnahme war zu kurz", b.recStop(null));   // nothing captured
        assertEquals("ok", b.recStart());
        Files.write(Recorder.current().toPath(), new byte[700]);
        // recCancel discards a take that already has 700 bytes: recording is off and nothing is
        // left in the recorder folder.
        b.recCancel();
        assertFalse(Recorder.on());
        assertEquals(0, Recorder.dir(a).list().length);

        // No headset: the Bluetooth start answers later, on the phone's mic.
        assertEquals("wait", b.recStartMic(true));
        // settle also waits for the kf-btmic thread, after which the page has been told the take
        // started with fallback set.
        settle();
        assertTrue(lastJs(a).contains("kfRecStarted"));
        assertTrue(lastJs(a).contains("\"fallback\":true"));
        b.recCancel();
    }

    @Test public void localSongsAreCountedDroppedAndSyncedAgain() throws Exception {
        MainActivity a = launch().get();
        assertEquals(3, bridge(a).localCount());
        // Offline, Sync.run skips its pass, so any sync these drops start cannot fetch the songs
        // back yet.
        online(false);
        bridge(a).badSong("../../shared");
        bridge(a).badSong(MORGEN);
        settle();
        // Three stored songs after the first sync become two after the two drops.
        assertEquals(2, bridge(a).localCount());
        online(true);
        // Back online, the pass fetches every listed song whose file is missing, which restores
        // MORGEN's file and the count of three.
        bridge(a).syncNow();
        settle();
        assertTrue(Sync.song(a, MORGEN).exists());
        assertEquals(3, bridge(a).localCount());
    }

    @Test public void pageHearsMicrophonesAndPermissionAnswers() throws Exception {
        MainActivity a = launch().get();
        assertFalse(new JSONObject(bridge(a).recMics()).getBoolean("bt"));
        AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder()
            .setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build();
        // Adding a connected Bluetooth SCO input makes the app tell the page kfMicsChanged and
        // report bt as true.
        shadowOf(a.getSystemService(AudioManager.class)).addInputDevice(headset, true);
        idle();
        assertTrue(lastJs(a).contains("kfMicsChanged"));
        assertTrue(new JSONObject(bridge(a).recMics()).getBoolean("bt"));

        // Without RECORD_AUDIO, recStart answers "perm" and asks for it; the request's code is
        // reused to answer a grant and then an empty, cancelled result, which the page hears as
        // false.
        assertEquals("perm", bridge(a).recStart());
        idle();
        int code = shadowOf(a).getLastRequestedPermission().requestCode;
        a.onRequestPermissionsResult(code, new String[]{Manifest.permission.RECORD_AUDIO},
            new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(lastJs(a).contains("kfRecPerm(true)"));
        a.onRequestPermissionsResult(code, new String[0], new int[0]);
        assertTrue(lastJs(a).contains("kfRecPerm(false)"));
    }
}
