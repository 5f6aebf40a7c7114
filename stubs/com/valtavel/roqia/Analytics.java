// Stand-in for the analytics service, which is not part of this app: events are only written to
// the log.
package com.valtavel.roqia;

import android.util.Log;

final class Analytics {

    private static final String TAG = "Analytics";

    private Analytics() {
    }

    static void trackEvent(String category, String action, String label) {
        Log.i(TAG, category + "/" + action + "/" + label);
    }
}
