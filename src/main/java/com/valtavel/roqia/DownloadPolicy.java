/*
 * Answers from the default shared preferences whether auto download is on, using a context stored
 * once by init.
 */
package com.valtavel.roqia;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Whether queued remote tracks are downloaded without being asked for, read from the
 * application context that RoqiaApplication hands it at start.
 */
final class DownloadPolicy {

    private static final String KEY_AUTO_DOWNLOAD = "auto_download";

    /**
     * volatile so that a context set by init is seen by callers on other threads.
     */
    private static volatile Context appContext;

    private DownloadPolicy() {
    }

    static void init(Context applicationContext) {
        appContext = applicationContext;
    }

    /**
     * The default shared preference "auto_download"; false unless set, and before init.
     */
    static boolean isAutoDownloadEnabled() {
        Context context = appContext;
        if (context == null) {
            return false;
        }
        // The preference is read on every call, so a change applies at once.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_AUTO_DOWNLOAD, false);
    }
}
