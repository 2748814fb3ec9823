package com.garnerex.estudio;

import android.content.Context;

/**
 * The reference screen width that the grids' preferred column counts are made for.
 */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    /** The reference screen width, in pixels. */
    public static int getReferenceWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.reference_screen_width);
    }

    /** True when the screen is wider than the reference width. */
    public static boolean shouldAdjustColumns(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels > getReferenceWidth(context);
    }
}
