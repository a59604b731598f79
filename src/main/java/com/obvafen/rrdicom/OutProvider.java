/*
 * Lets other apps read files in the app's cache/out directory through content URIs. uriFor turns a
 * file into a URI that carries only its name, and fileFor maps that name back to a file that must
 * exist in cache/out. openFile opens the file read-only, query reports its display name and size,
 * and getType defers to MainActivity.mime. Insert, delete and update change nothing.
 */
package com.obvafen.rrdicom;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class OutProvider extends ContentProvider {
    /**
     * Must match the authority this provider is registered under, or URIs from uriFor will not
     * reach it.
     */
    static final String AUTHORITY = "com.example.rrdicomviewer.files";

    static Uri uriFor(File f) {
        // Only the file name is kept, so the file must sit directly in cache/out for fileFor to
        // find it.
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(f.getName()).build();
    }

    // Only plain file names inside cache/out are served.
    private File fileFor(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // Names containing a slash, or equal to "..", are refused, so a request cannot name a
        // parent or a subdirectory of cache/out.
        if (name == null || name.contains("/") || name.equals("..")) throw new FileNotFoundException();
        File f = new File(new File(getContext().getCacheDir(), "out"), name);
        if (!f.exists()) throw new FileNotFoundException();
        return f;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        return name == null ? "application/octet-stream" : MainActivity.mime(name);
    }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is ignored, and every file is opened read-only.
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
        File f;
        // A rejected or missing file gives a null cursor instead of an exception.
        try { f = fileFor(uri); } catch (FileNotFoundException e) { return null; }
        MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // The projection and selection arguments are ignored, and the cursor always has one row
        // with both columns.
        c.addRow(new Object[]{f.getName(), f.length()});
        return c;
    }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String w, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String w, String[] a) { return 0; }
}
