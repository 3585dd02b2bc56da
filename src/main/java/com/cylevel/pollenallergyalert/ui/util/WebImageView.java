/*
 * Shows a bitmap for a Download that is fetched on a background task, with an optional progress
 * view visible while it loads. load skips a request for the image already shown or loading.
 * Otherwise it cancels the running task, clears the picture and starts a new one. The finished
 * task shows the bitmap and hides the progress view.
 */
package com.cylevel.pollenallergyalert.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

import com.cylevel.pollenallergyalert.image.BitmapLoadTask;
import com.cylevel.pollenallergyalert.model.Download;

public class WebImageView extends android.support.v7.widget.AppCompatImageView {

    private View progressView;
    private Download image;
    private ImageLoadTask loadTask;
    private int cornersRadius = 0;

    public WebImageView(Context context) {
        super(context);
    }

    public WebImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void showBitmap(Bitmap bitmap) {
        setImageBitmap(bitmap);
    }

    public void cancelLoad() {
        if (loadTask != null) {
            // cancel(false) lets a running fetch finish, but AsyncTask then skips onPostExecute,
            // so the result is never shown.
            loadTask.cancel(false);
            loadTask = null;
            // The image never showed, so loading it again must not be skipped.
            image = null;
        }
    }

    public void load(Download image) {
        // Uses Download.equals, so an equal download skips reloading even when it is a different
        // object.
        if (this.image != null && this.image.equals(image)) {
            return;
        }

        cancelLoad();

        this.image = image;
        // Clears the previous picture so it is not shown under the new image's progress view.
        showBitmap(null);
        if (progressView != null) {
            progressView.setVisibility(VISIBLE);
        }

        loadTask = new ImageLoadTask();
        loadTask.execute(this.image);
    }

    public int getCornersRadius() {
        return cornersRadius;
    }

    public void setCornersRadius(int cornersRadius) {
        this.cornersRadius = cornersRadius;
    }

    public void setProgressBar(View progressBar) {
        this.progressView = progressBar;
    }

    private class ImageLoadTask extends BitmapLoadTask {

        @Override
        protected Bitmap doInBackground(Download... params) {
            return super.doInBackground(params);
        }

        @Override
        public void onPostExecute(Bitmap bitmap) {
            if (!isCancelled()) {
                loadTask = null;
                showBitmap(bitmap);
                if (progressView != null) {
                    progressView.setVisibility(INVISIBLE);
                    // Dropped after the first load finishes, so later loads show no progress
                    // unless setProgressBar is called again.
                    progressView = null;
                }
            }
        }
    }
}
