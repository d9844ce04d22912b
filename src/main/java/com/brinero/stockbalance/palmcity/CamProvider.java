/*
 * Serves one fixed file, cam.jpg in the app's cache directory, for every content Uri it receives,
 * opened in whatever mode the caller asks for, so one app can write a photo there and another can
 * read it back. The type is always JPEG, and query, insert, delete and update change nothing.
 */
package com.brinero.stockbalance.palmcity;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * مزوّد المحتوى ".cam": يقدّم cacheDir/cam.jpg لتطبيق الكاميرا ليكتب فيه الصورة، وللويب ليقرأها.
 */
public class CamProvider extends ContentProvider {

    /**
     * Returning true reports the provider as ready; there is nothing to set up, because the file
     * is resolved on each call.
     */
    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The Uri is ignored, so every path maps to this same file and each new capture overwrites
        // the last one.
        File f = new File(getContext().getCacheDir(), "cam.jpg");
        // parseMode turns a string such as "r" or "rw" into open flags; opening a file that does
        // not exist for reading throws FileNotFoundException.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
    }

    @Override public String getType(Uri uri) { return "image/jpeg"; }

    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
