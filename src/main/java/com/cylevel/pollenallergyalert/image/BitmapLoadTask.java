/*
 * Decodes a Download's bitmap off the main thread by passing the first task argument to
 * ImageLoader.loadBitmap. Any exception is logged under this class's name and the task's result is
 * then null.
 */
package com.cylevel.pollenallergyalert.image;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.cylevel.pollenallergyalert.model.Download;

/**
 * Loads the download's bitmap in the background; null on failure.
 */
public class BitmapLoadTask extends AsyncTask<Download, Void, Bitmap> {

    @Override
    protected Bitmap doInBackground(Download... params) {
        try {
            // Only params[0] is read, so extra Downloads are ignored. A call with no argument
            // throws inside the try and so also ends as null.
            return ImageLoader.loadBitmap(params[0]);
        } catch (Exception e) {
            Log.e(BitmapLoadTask.class.getName(), e.toString());
            return null;
        }
    }
}
