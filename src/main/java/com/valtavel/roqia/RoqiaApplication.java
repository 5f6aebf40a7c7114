/*
 * Hands the application context to NetworkChecker and DownloadPolicy before activities, services
 * or receivers are created.
 */
package com.valtavel.roqia;

import android.app.Application;

public class RoqiaApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // These answer from static methods that have no context of their own.
        NetworkChecker.init(this);
        DownloadPolicy.init(this);
    }
}
