/*
 * Resolves theme attributes against a context. Colours go through obtainStyledAttributes and a
 * colour state list's default colour, and resource ids go through Theme.resolveAttribute.
 * createThemedContext wraps a context in another theme so the same lookups read that theme
 * instead.
 */
package com.valtavel.roqia;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resource ids from a context's theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The colour the theme gives the attribute (the default colour of a colour state list), or 0
     * when the theme does not set it.
     */
    static int getColorAttr(Context context, int attr) {
        return getThemeColor(context, attr, 0);
    }

    /**
     * The resource id the theme's attribute points to, or 0 when it is unset or not a reference.
     */
    static int getResourceIdAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true flag follows references to the end, so an attribute that ends in a literal
        // colour rather than a resource leaves resourceId at 0.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static int getPrimaryTextColor(Context context) {
        return getThemeColor(context, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * The fallback is the caller's choice, unlike getPrimaryTextColor's fixed black.
     */
    static int getSecondaryTextColor(Context context, int fallback) {
        return getThemeColor(context, android.R.attr.textColorSecondary, fallback);
    }

    static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * Text colours are usually state lists; their default colour is the one taken.
     */
    private static int getThemeColor(Context context, int attr, int fallback) {
        // No attribute set is passed, so only theme values apply; index 0 is the single attribute
        // asked for.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            ColorStateList colors = a.getColorStateList(0);
            // A plain colour value also comes back as a one-colour list, so both forms yield a
            // colour through getDefaultColor.
            return colors != null ? colors.getDefaultColor() : fallback;
        } finally {
            // Recycling in finally returns the TypedArray to its pool even when reading the colour
            // throws.
            a.recycle();
        }
    }
}
