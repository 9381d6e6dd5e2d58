/*
 * A ViewSwitcher whose child 0 shows progress and child 1 the loaded image. It holds the current
 * load task so that a new load cancels the old one, and it can be measured square.
 */
package com.seltazo.babylifeutil;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ViewSwitcher;

/**
 * Shows a progress view (child 0) until its image (child 1) is loaded by AsyncImageLoader. It
 * holds the task loading into it, so that a new load cancels the older one.
 */
public class AsyncImageViewSwitcher extends ViewSwitcher {

    private final boolean mSquare;
    private AsyncTask<?, ?, ?> mTask;

    /**
     * @param square true to make the height follow the width, whatever height the layout gives
     */
    public AsyncImageViewSwitcher(Context context, boolean square) {
        super(context);
        mSquare = square;
    }

    /** Cancels the task loading into this view, if it is not the given one, and keeps task. */
    public void setTaskReference(AsyncTask<?, ?, ?> task) {
        if (mTask != null && mTask != task) {
            // cancel(false) lets a running doInBackground finish but keeps its result from
            // reaching onPostExecute.
            mTask.cancel(false);
        }
        mTask = task;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Giving the width spec as the height spec puts the same constraint on both sides, so the
        // view ends up as tall as it is wide.
        super.onMeasure(widthMeasureSpec, mSquare ? widthMeasureSpec : heightMeasureSpec);
    }
}
