/*
 * Holds a drawer entry's title and icon resource ids. Both are final, set once by the constructor
 * and only read afterwards.
 */
package com.cylevel.pollenallergyalert.ui.util;

/**
 * A drawer item: its title and icon resources.
 */
public class DrawerMenuItem {
    private final int titleRes;
    private final int iconRes;

    public DrawerMenuItem(int titleRes, int iconRes) {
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
