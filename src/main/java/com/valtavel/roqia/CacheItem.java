/*
 * Holds the mutable fields of one AudioCacheMap entry, with defaults meaning no file, status NONE,
 * not retained, position 0 and index -1. copy gives a snapshot detached from the map's own
 * instance.
 */
package com.valtavel.roqia;

/**
 * One entry of an AudioCacheMap: the state of a track and of its downloaded copy.
 */
public class CacheItem {

    public enum CacheStatus {
        /**
         * The enum mixes download states and playback states, and an entry holds only one status
         * at a time.
         */
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** True when the key is itself a local path rather than a remote (http/https) address. */
    public boolean isLocal;

    /** The name part of filePath; empty when there is no file. */
    public String fileName = "";

    public CacheStatus status = CacheStatus.NONE;

    /** Where the downloaded copy is (or will be) stored; empty when there is none. */
    public String filePath = "";

    /** Retained entries are never dropped when the cache is past its capacity. */
    public boolean retained;

    /** Playback position in milliseconds. */
    public int progress;

    /** Index in the playlist of the track, as last given to setStatus; -1 when unknown. */
    public int index = -1;

    /**
     * A new item with no file and status NONE, for uris the cache does not track.
     */
    public static CacheItem empty() {
        // Each call returns a fresh object, so a caller can change it without affecting any other
        // empty item.
        return new CacheItem();
    }

    /** A copy, so a caller on another thread reads one consistent state. */
    CacheItem copy() {
        // Copies field by field, so any new field must also be added here or copies will lose it.
        CacheItem item = new CacheItem();
        item.isLocal = isLocal;
        item.fileName = fileName;
        item.status = status;
        item.filePath = filePath;
        item.retained = retained;
        item.progress = progress;
        item.index = index;
        return item;
    }
}
