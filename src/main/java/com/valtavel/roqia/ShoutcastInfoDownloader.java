/*
 * Exists only to hold a callback interface; the private constructor means no instance is ever
 * made.
 */
package com.valtavel.roqia;

/** Holds the listener type through which downloaded stream info reaches the screen. */
final class ShoutcastInfoDownloader {

    interface DownloadListener {
        void onInfoDownloaded(DownloadResult info);

        /** code is the download's result code; the screen keeps the page only for some codes. */
        void onHtmlReceived(String html, int code);
    }

    private ShoutcastInfoDownloader() {
    }
}
