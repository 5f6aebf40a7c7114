package com.valtavel.roqia;

/**
 * Told of every status change of an entry in an AudioCacheMap.
 */
public interface StatusListener {
    /**
     * @param fileName
     *    The key of the entry: the uri of the track.
     * @param status
     *    The entry's new status.
     */
    void onStatusChanged(String fileName, CacheItem.CacheStatus status);
}
