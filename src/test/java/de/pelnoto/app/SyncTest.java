/*
 * Runs Sync passes and the note upload against a PelnotoServer, then compares what lands in the
 * app's files with the bytes under stubs/data. Each test first calls pointAt with the server Sync
 * should talk to. Results are checked only after the pass has returned or, for asynchronous work,
 * after settle().
 */
package de.pelnoto.app;

import static de.pelnoto.app.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.PelnotoServer;

/** The offline store's sync with the stand-in server, and the job that runs it. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * Reads the expected bytes from stubs/data relative to the working directory, so the tests
     * must run from the project root.
     */
    static byte[] data(String path) throws Exception { return Files.readAllBytes(new File("stubs/data", path).toPath()); }

    /**
     * Writes a 640-byte recording into the recorder folder. Given fields, it also writes the
     * <name>.json sidecar; with null it writes none, the case the upload test expects to stay on
     * the device.
     */
    static File note(String name, String fields) throws Exception {
        File f = new File(Recorder.dir(app()), name);
        Files.write(f.toPath(), new byte[640]);
        if (fields != null) Files.write(new File(f.getPath() + ".json").toPath(), fields.getBytes("UTF-8"));
        return f;
    }

    @Test public void passStoresLibrarySongsCoversWallpaperAndPage() throws Exception {
        pointAt(server());
        Sync.run(app());
        assertArrayEquals(data("library.json"), Sync.readCache(app()));
        assertArrayEquals(data("songs/" + MORGEN + ".mp3"), Files.readAllBytes(Sync.song(app(), MORGEN).toPath()));
        assertArrayEquals(data("vi/" + MORGEN + "/mqdefault.jpg"), Files.readAllBytes(Sync.cover(app(), MORGEN).toPath()));
        assertArrayEquals(data("vi/" + MORGEN + "/hqdefault.jpg"), Files.readAllBytes(Sync.coverBig(app(), MORGEN).toPath()));
        assertArrayEquals(data("wallpapers/aurora.jpg"), Files.readAllBytes(Sync.wallpaper(app(), "aurora").toPath()));
        assertArrayEquals(data("index.html"), Files.readAllBytes(Sync.pageFile(app()).toPath()));
        assertEquals(3, Sync.dir(app()).list().length);              // the pending song is not fetched
        // The running flag is expected to be cleared again once run has returned.
        assertFalse(Sync.running);
    }

    @Test public void finishedNotesAreUploadedAndDeleted() throws Exception {
        pointAt(server());
        File done = note("rec_1.aac", "{\"key\":\"n1\",\"title\":\"Einkauf\"}");
        File running = note("rec_2.aac", null);
        Sync.uploadNotesAsync(app());
        settle();
        // The server names the saved files after the query's key and stores the query fields as
        // JSON, so n1 and the title show that the sidecar's fields were sent with the upload.
        assertEquals(640, new File(notes, "n1.aac").length());
        assertTrue(new String(Files.readAllBytes(new File(notes, "n1.json").toPath())).contains("Einkauf"));
        assertFalse(done.exists());
        assertFalse(new File(done.getPath() + ".json").exists());
        assertTrue(running.exists());
    }

    @Test public void refusedOrInvalidAnswersKeepCacheAndNotes() throws Exception {
        pointAt(server());
        Sync.run(app());
        // This second server's only file is an HTML library.json, it listens on a free port, and
        // the same folder takes any notes.
        File wrong = Files.createTempDirectory("pelnoto-wrong").toFile();
        Files.write(new File(wrong, "library.json").toPath(), "<html>Wartung</html>".getBytes("UTF-8"));
        PelnotoServer invalid = new PelnotoServer(0, wrong, wrong);
        pointAt(invalid);
        Sync.run(app());
        invalid.stop();
        assertArrayEquals(data("library.json"), Sync.readCache(app()));
        // The note is made after the invalid pass, so only the 404 pass can touch it, and it has
        // to survive that failed upload.
        File kept = note("rec_3.aac", "{\"key\":\"n3\"}");
        Sync.prefs(app()).edit().putString("server", server().url() + "nothing/").commit();  // 404s
        Sync.run(app());
        assertArrayEquals(data("library.json"), Sync.readCache(app()));
        assertTrue(kept.exists());
    }

    @Test public void jobRunsAPassAndFinishes() throws Exception {
        pointAt(server());
        SyncJob job = Robolectric.buildService(SyncJob.class).create().get();
        // True from onStartJob means the work goes on after it returns, so settle() is needed
        // before the cache exists and the job reports finished.
        assertTrue(job.onStartJob(null));
        settle();
        assertNotNull(Sync.readCache(app()));
        assertTrue(shadowOf(job).getIsJobFinished());
    }
}
