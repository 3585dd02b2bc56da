package com.cylevel.pollenallergyalert.ui.util;

/**
 * Callback for a selection, given as the resource id of the drawable that goes with it.
 */
public interface OnSelectedListener {

    void onSelected(int resourceId);
}
