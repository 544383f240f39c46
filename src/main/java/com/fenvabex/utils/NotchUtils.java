package com.fenvabex.utils;

import android.graphics.Rect;
import android.view.DisplayCutout;
import android.view.Window;
import android.view.WindowInsets;

/**
 * Reads the display cutout of an attached window.
 */
public class NotchUtils {
    private static final NotchUtils INSTANCE = new NotchUtils();

    public static NotchUtils getInstance() {
        return INSTANCE;
    }

    private DisplayCutout cutout(Window window) {
        WindowInsets insets = window.getDecorView().getRootWindowInsets();
        return insets == null ? null : insets.getDisplayCutout();
    }

    public boolean isNotchScreen(Window window) {
        DisplayCutout cutout = cutout(window);
        return cutout != null && !cutout.getBoundingRects().isEmpty();
    }

    /**
     * The safe insets around the cutout (left, top, right, bottom), or null without a cutout.
     */
    public Rect getNotchProperties(Window window) {
        DisplayCutout cutout = cutout(window);
        if (cutout == null) {
            return null;
        }
        return new Rect(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(),
                cutout.getSafeInsetRight(), cutout.getSafeInsetBottom());
    }
}
