/*
 * Loads an image for an AsyncImageViewSwitcher on a background task. download first records the
 * task on the view so that an older load is cancelled, then shows the progress child and starts
 * the task. The task tries the cache under a key built from width and path; on a miss it copies
 * the source into the cache file, decodes it scaled through ImageManager and caches the result.
 * Back on the UI thread the bitmap goes into the image child, which is then shown; a failed load
 * still shows that child, with a null bitmap.
 */
package com.seltazo.babylifeutil;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Loads images into AsyncImageViewSwitchers off the UI thread, scaled to a fixed width and kept
 * in an ImageFileCache, so each image is decoded and scaled only once.
 */
public class AsyncImageLoader {

    private static final String TAG = "BBLAsyncImageLoader";
    private final Context mContext;
    private final int mWidth;
    private final ImageFileCache mCache;

    public AsyncImageLoader(Context context, int width, ImageFileCache cache) {
        mContext = context;
        mWidth = width;
        mCache = cache;
    }

    /**
     * Shows the view's progress child, then its image child with the image at path: an asset path
     * when type is "ASSET", a file path otherwise. An older load into the view is cancelled.
     */
    public void download(String path, AsyncImageViewSwitcher view, String type) {
        LoadTask task = new LoadTask(view);
        // Set before execute so that the view cancels any task still loading into it; a cancelled
        // AsyncTask gets onCancelled instead of onPostExecute, so the older load cannot overwrite
        // this image.
        view.setTaskReference(task);
        view.setDisplayedChild(0);
        task.execute(path, type);
    }

    private class LoadTask extends AsyncTask<String, Void, Bitmap> {
        private final AsyncImageViewSwitcher mView;

        LoadTask(AsyncImageViewSwitcher view) {
            mView = view;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            String path = params[0];
            // The width is part of the key, so one path loaded at widths 200 and 400 gives two
            // entries, "200_a/b.png" and "400_a/b.png", stored as files "200_a_b.png" and
            // "400_a_b.png".
            String key = mWidth + "_" + path;
            Bitmap bm = mCache.get(key);
            if (bm == null) {
                try {
                    InputStream in = "ASSET".equals(params[1]) ? mContext.getAssets().open(path)
                            : new FileInputStream(path);
                    // ImageManager decodes a file, which it can read twice (size, then pixels),
                    // so the original goes into the cache file first and is then replaced by the
                    // scaled image.
                    String file = mCache.put(key, in).getPath();
                    in.close();
                    bm = ImageManager.decodeFile(file, mWidth, 0);
                    if (bm != null) {
                        // Writes over the unscaled copy in the same file, so a later get for this
                        // key returns the scaled image without reading the source again.
                        mCache.put(key, bm);
                    }
                } catch (Exception e) {
                    // Any failure, such as a missing asset or file or an I/O error, is only
                    // logged; bm stays null and onPostExecute still puts it on the image child.
                    Log.e(TAG, "load image failed: " + path, e);
                }
            }
            return bm;
        }

        @Override
        protected void onPostExecute(Bitmap bm) {
            ((ImageView) mView.getChildAt(1)).setImageBitmap(bm);
            mView.setDisplayedChild(1);
        }
    }
}
