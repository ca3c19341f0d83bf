/*
 * Gives the theme accent with a fixed fallback, and names a colour by its nearest table entry.
 * NAMES[i] names COLORS[i], so both arrays must keep the same length and order.
 */
package com.mivorio.dev883951.app1032951;

import android.content.Context;
import android.graphics.Color;

/**
 * The app's accent colour and human-readable colour names.
 */
public final class AppColors {

    /**
     * The accent used when the theme sets no colorAccent.
     */
    static final int FALLBACK_ACCENT = 0xFF009688;

    private static final String[] NAMES = {"black", "white", "gray", "red", "orange", "yellow",
            "green", "teal", "cyan", "blue", "indigo", "purple", "pink", "brown"};

    private static final int[] COLORS = {0x000000, 0xFFFFFF, 0x808080, 0xF44336, 0xFF9800,
            0xFFEB3B, 0x4CAF50, 0x009688, 0x00BCD4, 0x2196F3, 0x3F51B5, 0x9C27B0, 0xE91E63,
            0x795548};

    private AppColors() {
    }

    /**
     * The theme's colorAccent, or FALLBACK_ACCENT when the theme sets none.
     */
    static int getDefaultAccent(Context context) {
        int accent = ThemeAttributes.resolveColor(context, R.attr.colorAccent);
        // A result of -1 from the lookup is taken as "unset".
        return accent != -1 ? accent : FALLBACK_ACCENT;
    }

    /**
     * The name of the listed colour nearest to color (alpha ignored), e.g. "pink" for the accent.
     */
    static String getColorName(Context context, int color) {
        int best = 0;
        long bestDistance = Long.MAX_VALUE;
        for (int i = 0; i < COLORS.length; i++) {
            long dr = Color.red(color) - Color.red(COLORS[i]);
            long dg = Color.green(color) - Color.green(COLORS[i]);
            long db = Color.blue(color) - Color.blue(COLORS[i]);
            // Squared RGB distance, kept in long. An exact match scores 0 and wins. Because the
            // test below is strict, a tie keeps the earlier entry in the table.
            long distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return NAMES[best];
    }
}
