/*
 * Maps string keys to files in one versioned folder, chosen once in the constructor. Bitmaps are
 * written as PNG and raw streams are copied as they are, both through open, which makes the
 * folders when needed. get decodes whatever the key's file holds, and writing a key again
 * overwrites its file.
 */
package com.seltazo.babylifeutil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Keeps decoded images as PNG files in <external storage>/<appFolder>/<cacheFolder>/<version>, or
 * under the app's cache folder when no external storage is mounted. A new version starts an empty
 * folder, so images cached by an older version are not read.
 */
public class ImageFileCache {

    private static final String TAG = "BBLImageFileCache";
    private final File mCacheDir;

    public ImageFileCache(Context context, String appFolder, String cacheFolder, int version) {
        File root = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? Environment.getExternalStorageDirectory() : context.getCacheDir();
        // For example, appFolder "app", cacheFolder "img" and version 3 give <root>/app/img/3.
        mCacheDir = new File(root, appFolder + "/" + cacheFolder + "/" + version);
    }

    /** The file of a key; a key may hold '/', which becomes '_'. */
    public File getFile(String key) {
        // Keeps each key to a single file name inside mCacheDir, so "200_a/b.png" becomes
        // "200_a_b.png".
        return new File(mCacheDir, key.replace('/', '_'));
    }

    /** The cached image of the key, or null when there is none. */
    public Bitmap get(String key) {
        File f = getFile(key);
        // Also null when the file exists but cannot be decoded, since BitmapFactory.decodeFile
        // returns null then.
        return f.exists() ? BitmapFactory.decodeFile(f.getPath()) : null;
    }

    public void put(String key, Bitmap bm) {
        try {
            OutputStream out = open(key);
            // The quality of 100 does not matter for PNG, which is lossless.
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (IOException e) {
            // A failed write is only logged, so the caller cannot tell it from a successful one.
            Log.e(TAG, "cache image failed: " + key, e);
        }
    }

    /** Copies the stream into the key's file as it is, and returns the file. */
    public File put(String key, InputStream in) throws IOException {
        OutputStream out = open(key);
        byte[] buf = new byte[8192];
        int n;
        // Stops at the first read that returns 0 or -1; the caller still owns the stream and
        // closes it.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        out.close();
        return getFile(key);
    }

    private OutputStream open(String key) throws IOException {
        // Runs on every write because the folder may not exist yet, for example on first use or
        // after a version change.
        mCacheDir.mkdirs();
        return new FileOutputStream(getFile(key));
    }
}
