/*
 * Declares what clients can do with the audio cache: request and delete downloads, query an entry,
 * and update its status, retention, playlist index and playback position. Every method identifies
 * the track by its source uri.
 */
package com.valtavel.roqia;

import android.app.PendingIntent;

/**
 * The commands and queries that clients of the audio cache use; AudioCacheService implements them.
 */
public interface AudioCacheControl {

    /**
     * Request the download of an audio file.
     * @return
     *    true if the download is pending, started or already cached, false if a problem was encountered.
     */
    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    /**
     * Request the download of an audio file, without overwrite and without autoplay.
     */
    boolean requestDownload(String url);

    /**
     * Delete the downloaded copy of an audio file.
     * @return
     *    true if the uri has an entry in the cache.
     */
    boolean deleteCached(String fromUri);

    CacheItem getItem(String fromUri);

    /** Whether the uri has an entry in the cache. */
    boolean isTracked(String fromUri);

    /** Whether the uri has an entry with a file path. */
    boolean hasEntry(String fromUri);

    String getFilePath(String fromUri);

    String getFileName(String fromUri);

    String getCacheDirectory();

    /**
     * A retained entry is skipped when AudioCacheMap trims entries past its capacity.
     */
    void setItemRetained(String fromUri, boolean isRetained);

    void setItemStatus(String fromUri, CacheItem.CacheStatus status);

    /** Set the status of an entry and record the playlist index it belongs to. */
    void setItemStatusAt(String fromUri, int index, CacheItem.CacheStatus status);

    /** Store the playback position, in milliseconds, of an entry. */
    void setItemProgress(String fromUri, int progress);
}
