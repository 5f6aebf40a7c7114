/*
 * Holds a stream's server details as fixed values, with a shared empty instance meaning that no
 * details are known.
 */
package com.valtavel.roqia;

/**
 * Stream details shown in the track info dialog: the server's title, whether the stream answered
 * (serverStatus non-zero), listener counts and the bitrate in kbit/s.
 */
class DownloadResult {

    /**
     * All-zero counts and an empty title. A newly built all-zero result is a different object, so
     * it does not count as "no details" under ==.
     */
    private static final DownloadResult EMPTY = new DownloadResult("", 0, 0, 0, 0, 0, 0);

    private final String serverTitle;
    final int serverStatus;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;

    DownloadResult(String serverTitle, int serverStatus, int currentListeners, int uniqueListeners,
            int peakListeners, int maxListeners, int bitrate) {
        // A null title is stored as "", so getServerTitle never returns null.
        this.serverTitle = serverTitle != null ? serverTitle : "";
        this.serverStatus = serverStatus;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    /** One shared empty result; callers compare with == to mean "no details". */
    static DownloadResult empty() {
        return EMPTY;
    }

    /** Never null; "" when the server gave no title. */
    String getServerTitle() {
        return serverTitle;
    }
}
