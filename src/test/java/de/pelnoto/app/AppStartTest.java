/*
 * Drives MainActivity through Robolectric against the PelnotoServer from Host, whose launch also
 * waits for the first sync to end. The tests check the first start (home URL, bridge, notification
 * permission, periodic sync job, cached library), restoring from saved state instead of reloading,
 * the three-step back handling, and what destroy ends: a running take is uploaded, speech is shut
 * down and the playback service is stopped.
 */
package de.pelnoto.app;

import static de.pelnoto.app.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The activity's life: start, back and cleanup. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test public void startShowsHomeWithBridgeAndSchedulesSync() throws Exception {
        MainActivity a = launch().get();
        assertTrue(web(a) instanceof WebView);
        assertNotNull(bridge(a));
        assertEquals(MainActivity.HOME, shadowOf(web(a)).getLastLoadedUrl());
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
            shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // The job's period and network rule come from SyncJob.schedule, which registered it during
        // the launch.
        JobInfo job = app().getSystemService(JobScheduler.class).getPendingJob(SyncJob.JOB_ID);
        assertTrue(job.isPeriodic());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
        // onResume synced against the stand-in.
        assertNotNull(Sync.readCache(a));
        // SyncJob.schedule returns early while a job with JOB_ID is pending, so a second call
        // still leaves exactly one job.
        SyncJob.schedule(a);
        assertEquals(1, app().getSystemService(JobScheduler.class).getAllPendingJobs().size());
    }

    @Test public void recreatedActivityRestoresInsteadOfLoadingHome() throws Exception {
        ActivityController<MainActivity> first = launch();
        Bundle saved = new Bundle();
        first.saveInstanceState(saved);
        // setup(saved) hands the bundle to the new activity, and no URL load is recorded on its
        // WebView, so the page comes back from saved state rather than from HOME.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        settle();
        assertNull(shadowOf(web(again)).getLastLoadedUrl());
    }

    @Test public void backAsksPageThenHistoryThenLeaves() throws Exception {
        MainActivity a = launch().get();
        a.onBackPressed();
        assertTrue(lastJs(a).contains("kfBack"));
        // The callback of the kfBack script is reused to play three page answers: "true" means the
        // page handled back, "false" falls to WebView history when there is some, and "null" with
        // no history finishes the activity.
        ValueCallback<String> answer = shadowOf(web(a)).getLastEvaluatedJavascriptCallback();
        answer.onReceiveValue("true");
        assertEquals(0, shadowOf(web(a)).getGoBackInvocations());
        assertFalse(a.isFinishing());
        shadowOf(web(a)).setCanGoBack(true);
        answer.onReceiveValue("false");
        assertEquals(1, shadowOf(web(a)).getGoBackInvocations());
        shadowOf(web(a)).setCanGoBack(false);
        answer.onReceiveValue("null");
        assertTrue(a.isFinishing());
    }

    @Test public void destroyStopsAndUploadsTakeAndReleasesTts() throws Exception {
        ActivityController<MainActivity> c = launch();
        MainActivity a = c.get();
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("ok", bridge(a).recStart());
        // Filling the live take with 600 bytes gives destroy a take with data to finish; it was
        // started through the bridge after RECORD_AUDIO was granted.
        Files.write(Recorder.current().toPath(), new byte[600]);
        bridge(a).say("Hallo");
        idle();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        int before = notes.list().length;
        c.pause().stop().destroy();
        settle();
        assertFalse(Recorder.on());
        assertEquals(before + 2, notes.list().length);     // audio and its fields
        // Sync.uploadNotes deletes the audio and its .json only after a 2xx answer, so an empty
        // recorder folder together with the two new server files shows the upload went through.
        assertEquals(0, Recorder.dir(a).list().length);
        assertTrue(shadowOf(tts).isShutdown());
        assertEquals(PlaybackService.class.getName(),
            shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertFalse(MainActivity.alive());
    }
}
