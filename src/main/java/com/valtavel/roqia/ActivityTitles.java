/*
 * Maps a screen's index in R.array.activity_000_classes to its title, so code that knows screens
 * only by index can label them.
 */
package com.valtavel.roqia;

import android.content.Context;

/**
 * Titles of the app's screens. R.array.activity_000_titles runs parallel to
 * R.array.activity_000_classes: entry i is the title of the screen named by entry i.
 */
final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The title of the screen at that index of R.array.activity_000_classes, or the app's name
     * when the index is -1 or names no screen.
     */
    static String getTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // The bounds check sends -1, any other negative index and any index past the end to the
        // app name; e.g. index 3 with two titles returns app_name.
        if (index >= 0 && index < titles.length) {
            return titles[index];
        }
        return context.getString(R.string.app_name);
    }
}
