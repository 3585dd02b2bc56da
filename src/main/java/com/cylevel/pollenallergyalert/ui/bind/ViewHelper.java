package com.cylevel.pollenallergyalert.ui.bind;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A helper for binding data to views.
 *
 */
abstract class ViewHelper {
    /**
     * Sets the text of the text view with the given resource ID.
     * @param parent The parent view.
     * @param viewId The ID of the text view.
     */
    static void setTextResource(View parent, int viewId, int textResId) {
        // A missing view is skipped without error, so one layout can leave out some of these
        // fields. A view of another type still fails on the cast.
        TextView v = parent.findViewById(viewId);
        if (v != null) {
            v.setText(textResId);
        }
    }

    static void setText(View parent, int viewId, String text) {
        TextView v = parent.findViewById(viewId);
        if (v != null) {
            v.setText(text);
        }
    }

    static void setImageResource(View parent, int viewId, int resourceId) {
        ImageView imageView = parent.findViewById(viewId);
        if (imageView != null) {
            imageView.setImageResource(resourceId);
        }
    }

}
