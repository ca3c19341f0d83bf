/*
 * Static helpers over Resources.Theme. resolveTheme builds a themed copy, and the colour getters
 * read one attribute through a short-lived TypedArray, falling back to -1 or to half alpha when
 * the theme sets nothing.
 */
package com.mivorio.dev883951.app1032951;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from themes. -1 is the app's marker for a colour the theme does not
 * set.
 */
public final class ThemeAttributes {

    /**
     * The alpha of inactive icons when the toolbar theme gives no android:disabledAlpha.
     */
    private static final float DEFAULT_DISABLED_ALPHA = 0.5f;

    private ThemeAttributes() {
    }

    /**
     * The resource (for example a style) that attr names in the context's theme; 0 when unset.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true a reference chain is followed, so resourceId is the final resource
        // rather than an attribute.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context's theme with the style themeResId laid over it, as a view with android:theme
     * sees it.
     */
    static Resources.Theme resolveTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copying the context's theme first keeps every attribute that themeResId does not set;
        // force true lets the style's values win where both set one.
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /**
     * The theme's primary text colour, the default for text and icons drawn on it; -1 when unset.
     */
    static int getDefaultColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary);
    }

    /**
     * The colour of inactive icons: activeColor faded by the theme's disabled alpha.
     */
    static int resolveToolbarColor(Resources.Theme theme, int activeColor) {
        TypedArray values = theme.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        // Example: an opaque activeColor (alpha 255) with disabledAlpha 0.3 gives alpha
        // round(76.5) = 77; with the 0.5 fallback it gives round(127.5) = 128. Red, green and blue
        // stay unchanged.
        float alpha = values.getFloat(0, DEFAULT_DISABLED_ALPHA);
        values.recycle();
        return Color.argb(Math.round(Color.alpha(activeColor) * alpha), Color.red(activeColor),
                Color.green(activeColor), Color.blue(activeColor));
    }

    /**
     * The colour attr names in the context's theme; -1 when unset.
     */
    static int resolveColor(Context context, int attr) {
        return getColor(context.getTheme(), attr);
    }

    private static int getColor(Resources.Theme theme, int attr) {
        // The TypedArray is recycled after its one read and before returning, and must not be
        // touched afterwards.
        TypedArray values = theme.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, -1);
        values.recycle();
        return color;
    }
}
