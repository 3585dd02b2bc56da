package com.cylevel.pollenallergyalert.ui.util;

/**
 * A drawer item: its title and icon resources.
 */
public class MenuItem2 {
    private final int titleRes;
    private final int iconRes;

    public MenuItem2(int titleRes, int iconRes) {
        this.titleRes = titleRes;
        this.iconRes = iconRes;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getIconRes() {
        return iconRes;
    }
}
