package com.cylevel.pollenallergyalert.ui.util;

/**
 * Callback for a selection, given as a zero-based position.
 */
public interface OnSelectedListener {

    void onSelected(int position);
}
