/*
 * Serves cover images to other apps through content URIs and opens them read-only. uri builds such
 * a URI, and openFile checks the ID and mode before picking a file. The other ContentProvider
 * calls return null, zero or a fixed JPEG type, so only file reads do anything.
 */
package de.pelnoto.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Reicht Album-Cover als content://de.pelnoto.app.cover/<videoId> heraus.
 * Nur 11-stellige IDs und reiner Lesezugriff werden angenommen.
 */
public class CoverProvider extends ContentProvider {
    static final String AUTH = "de.pelnoto.app.cover";

    static Uri uri(String id) {
        return Uri.parse("content://" + AUTH + "/" + id);
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String id = uri.getLastPathSegment();
        // The pattern admits exactly 11 letters, digits, underscores or hyphens, so segments with
        // dots or slashes never reach the file lookup. Any mode other than "r", including "rw",
        // gets the same exception as a missing cover.
        if (id == null || !id.matches("[A-Za-z0-9_-]{11}") || !"r".equals(mode))
            throw new FileNotFoundException("kein Cover");
        File f = Sync.coverBig(getContext(), id);      // großes Cover bevorzugt
        // The file from Sync.cover is tried only when the big one is absent.
        if (!f.exists()) f = Sync.cover(getContext(), id);
        if (!f.exists()) throw new FileNotFoundException("kein Cover");
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri u) { return "image/jpeg"; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
