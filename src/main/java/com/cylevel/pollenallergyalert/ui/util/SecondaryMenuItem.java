package com.cylevel.pollenallergyalert.ui.util;

/**
 * An item of the info screen's list: its text resource.
 */
public class SecondaryMenuItem {
    private final int textResId;

    public SecondaryMenuItem(int textResId) {
        this.textResId = textResId;
    }

    public int getTextResId() {
        return textResId;
    }
}
