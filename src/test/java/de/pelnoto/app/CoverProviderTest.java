/*
 * Reads covers through the app's ContentProvider as another app would, and checks which stored
 * file it serves for a song id and which requests it refuses with FileNotFoundException.
 */
package de.pelnoto.app;

import static de.pelnoto.app.Host.*;
import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Covers handed to other apps (Android Auto) through the provider. */
@RunWith(RobolectricTestRunner.class)
public class CoverProviderTest {
    /**
     * Opens the cover URI for the id in the given mode and reads the whole file as UTF-8, so file
     * contents can be compared as text.
     */
    static String read(ContentResolver r, String id, String mode) throws Exception {
        try (ParcelFileDescriptor fd = r.openFileDescriptor(CoverProvider.uri(id), mode);
             InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(fd)) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    static void refused(ContentResolver r, String id, String mode) throws Exception {
        try { read(r, id, mode); fail(id + " " + mode); } catch (FileNotFoundException expected) { }
    }

    @Test public void servesBigCoverFirstThenSmallReadOnly() throws Exception {
        // Registering under CoverProvider.AUTH lets the resolver reach the provider; cover files
        // are written straight into Sync's covers folder.
        Robolectric.setupContentProvider(CoverProvider.class, CoverProvider.AUTH);
        ContentResolver r = app().getContentResolver();
        refused(r, MORGEN, "r");
        Files.write(Sync.cover(app(), MORGEN).toPath(), "small".getBytes("UTF-8"));
        assertEquals("small", read(r, MORGEN, "r"));
        Files.write(Sync.coverBig(app(), MORGEN).toPath(), "big".getBytes("UTF-8"));
        assertEquals("big", read(r, MORGEN, "r"));
        // Write mode, an id one character short of MORGEN with no files, and an id with
        // percent-encoded separators are each refused.
        refused(r, MORGEN, "rw");
        refused(r, "Qm1xF3k9Lp", "r");
        refused(r, "..%2F..%2Fx.jp", "r");
    }
}
