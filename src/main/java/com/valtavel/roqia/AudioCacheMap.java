/*
 * Keeps audio cache entries in an access-ordered LinkedHashMap with a capacity. Creating an entry
 * trims the least recently used entries that are not retained and deletes their files. Writers
 * change entries while holding the map's lock and collect the uri and path of each dropped entry.
 * Only after the lock is released do they delete files and notify the listeners. read and write
 * convert to and from a tab-separated text form, and merge combines two maps without ever holding
 * both locks at once.
 */
package com.valtavel.roqia;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The entries of an audio cache, keyed by the uri of each track, oldest first.
 * Used from the main thread and from the loader, saver and updater worker threads, so every
 * method locks the map. Listeners are called after the lock is released.
 */
public class AudioCacheMap {

    /**
     * Told when a file is deleted because its entry was dropped past the capacity.
     */
    public interface DeleteListener {
        /**
         * The first argument receives the dropped entry's uri. success is the result of
         * File.delete, and the listener is not called when the file no longer existed.
         */
        void onFileDeleted(String fileName, String filePath, boolean success);
    }

    /** A shared placeholder that AudioCacheService replaces with a real map. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Told of every status change. */
    public volatile StatusListener statusListener;

    /** Told of every file deleted because its entry was dropped. */
    public volatile DeleteListener deleteListener;

    /**
     * Trimming starts only when the entry count is above this; e.g. capacity 3 with 4 entries
     * drops one.
     */
    private final int capacity;

    // Access order, so the first entry is the one used least recently.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * @return
     *    A copy of the entry for the uri, or CacheItem.empty() if it has none.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        // Returns a copy, so callers cannot change an entry outside the lock.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    /**
     * Set the status of the uri's entry, creating the entry if needed.
     */
    public void setStatus(String uri, CacheItem.CacheStatus status) {
        changeStatus(uri, null, status);
    }

    /**
     * Set the status of the uri's entry and record the playlist index of the track.
     */
    public void setStatus(String uri, int index, CacheItem.CacheStatus status) {
        changeStatus(uri, index, status);
    }

    private void changeStatus(String uri, Integer index, CacheItem.CacheStatus status) {
        // Null or empty uris and null statuses are ignored, so no entry is ever keyed by an empty
        // uri.
        if (uri == null || uri.length() == 0 || status == null) return;
        boolean changed;
        List<String[]> dropped;
        synchronized (this) {
            CacheItem item = items.get(uri);
            boolean created = item == null;
            if (created) {
                item = newItem(uri);
                items.put(uri, item);
            }
            // Setting the same status again is not a change, so repeated syncs do not mark the
            // cache as changed.
            changed = created || item.status != status;
            item.status = status;
            if (index != null) item.index = index;
            // Only creating an entry makes the map grow, so trimming is needed only then.
            dropped = created ? trim() : null;
        }
        // The listener runs after the lock is released, so it can call back into this map without
        // deadlocking.
        if (changed) {
            StatusListener listener = statusListener;
            if (listener != null) listener.onStatusChanged(uri, status);
        }
        deleteFiles(dropped);
    }

    /**
     * Store the playback position of the uri's entry; untracked uris are ignored.
     */
    public synchronized void setProgress(String uri, int progress) {
        // Unlike the other setters it never creates an entry, so a position given for an untracked
        // uri is dropped.
        CacheItem item = uri != null ? items.get(uri) : null;
        if (item != null) item.progress = progress;
    }

    /**
     * Mark the uri's entry as kept past the capacity (or not), creating the entry if needed.
     */
    public void setRetained(String uri, boolean retained) {
        if (uri == null || uri.length() == 0) return;
        List<String[]> dropped = null;
        synchronized (this) {
            CacheItem item = items.get(uri);
            if (item == null) {
                item = newItem(uri);
                items.put(uri, item);
                dropped = trim();
            }
            item.retained = retained;
        }
        deleteFiles(dropped);
    }

    /** Whether the uri has an entry. */
    public synchronized boolean isTracked(String uri) {
        return uri != null && items.containsKey(uri);
    }

    /** Whether the uri has an entry with a file path. */
    public synchronized boolean hasEntry(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        // An entry can exist without a file, e.g. one created by setStatus before any path was
        // set.
        return item != null && item.filePath.length() > 0;
    }

    /**
     * @return
     *    The file path of the uri's entry, or "" if it has none.
     */
    public synchronized String getFilePath(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item.filePath : "";
    }

    /**
     * Set the file path of the uri's entry, creating the entry if needed.
     */
    public void setFilePath(String uri, String path) {
        if (uri == null || uri.length() == 0) return;
        List<String[]> dropped = null;
        synchronized (this) {
            CacheItem item = items.get(uri);
            if (item == null) {
                item = newItem(uri);
                items.put(uri, item);
                dropped = trim();
            }
            setPath(item, path);
        }
        deleteFiles(dropped);
    }

    /**
     * A path in the cache directory for the uri's download: the uri's last path segment, made
     * unique with the uri's hash and keeping its extension, e.g. ".../audio_cache/song_1a2b3c.mp3".
     */
    public String makeFilePath(String uri) {
        String name = uri != null ? uri : "";
        // Drop the query and fragment, then keep the last path segment.
        int end = name.length();
        int query = name.indexOf('?');
        if (query >= 0) end = query;
        int fragment = name.indexOf('#');
        if (fragment >= 0 && fragment < end) end = fragment;
        name = name.substring(0, end);
        while (name.endsWith("/")) name = name.substring(0, name.length() - 1);
        int scheme = name.indexOf("://");
        int slash = name.lastIndexOf('/');
        // An address with no path has no segment to name the file after (not the host's name).
        if (scheme >= 0 && slash <= scheme + 2) name = "";
        else if (slash >= 0) name = name.substring(slash + 1);
        // Keep the name safe on any file system.
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        String extension = "";
        // lastIndexOf splits off only the last extension; e.g. "a.tar.gz" gives the name "a.tar"
        // and the extension ".gz".
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            extension = name.substring(dot);
            name = name.substring(0, dot);
        }
        // An empty base name becomes "audio"; e.g. a segment that is only ".mp3" produces "audio_"
        // plus the hash plus ".mp3".
        if (name.length() == 0 || name.equals(".") || name.equals("..")) name = "audio";
        // The hash covers the whole uri, query included, so two uris that end in the same file
        // name usually get different paths. A negative hash prints as eight hex digits.
        String hash = Integer.toHexString(uri != null ? uri.hashCode() : 0);
        return getCacheDirectory() + "/" + name + "_" + hash + extension;
    }

    /**
     * @return
     *    The name part of the file path of the uri's entry, or "" if it has none.
     */
    public synchronized String getFileName(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item.fileName : "";
    }

    /** The folder on external storage that downloads go to. */
    public String getCacheDirectory() {
        // The path is fixed under the external storage root, and nothing here creates the folder.
        return new File(Environment.getExternalStorageDirectory(),
            "Android/data/com.valtavel.roqia/files/audio_cache").getPath();
    }

    /**
     * Add the other map's entries that this one lacks. For uris both have, take the other's file
     * path, retained flag and status when this entry has no file path.
     */
    public void merge(AudioCacheMap other) {
        // Merging with null or with this map itself does nothing.
        if (other == null || other == this) return;
        // Copied under the other map's lock alone, so two maps never lock each other.
        List<Map.Entry<String, CacheItem>> entries = other.copyEntries();
        List<String[]> dropped;
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem theirs = entry.getValue();
                CacheItem mine = items.get(entry.getKey());
                if (mine == null) {
                    // The value is already a copy made by copyEntries, so the two maps never share
                    // a CacheItem.
                    items.put(entry.getKey(), theirs);
                }
                else if (mine.filePath.length() == 0) {
                    setPath(mine, theirs.filePath);
                    mine.retained = theirs.retained;
                    mine.status = theirs.status;
                }
            }
            // Trimmed once, after all entries are in. Both added entries and looked-up existing
            // ones have moved to the end, so this map's untouched entries are the first to be
            // dropped.
            dropped = trim();
        }
        deleteFiles(dropped);
    }

    /**
     * Write the entries as UTF-8 lines, oldest first, each: uri, file path, status name, retained,
     * progress, separated by tabs.
     */
    public void write(OutputStream out) throws IOException {
        // The entries are copied under the lock and written without it, so a slow stream does not
        // block other users of the map.
        List<Map.Entry<String, CacheItem>> entries = copyEntries();
        Writer writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
        for (Map.Entry<String, CacheItem> entry : entries) {
            CacheItem item = entry.getValue();
            writer.write(entry.getKey() + "\t" + item.filePath + "\t" + item.status.name() + "\t"
                + item.retained + "\t" + item.progress + "\n");
        }
        // Flushed but not closed, so the stream stays open and the caller still owns it.
        writer.flush();
    }

    /**
     * Read entries written by write(OutputStream) into a new map with no delete listener.
     * Lines that do not have the five fields are skipped; unknown statuses read as NONE.
     */
    public static AudioCacheMap read(InputStream in, int capacity) throws IOException {
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            // The limit -1 keeps trailing empty fields, so a line that ends in an empty field
            // still counts five fields.
            String[] fields = line.split("\t", -1);
            if (fields.length != 5 || fields[0].length() == 0) continue;
            // Entries are added in file order, oldest first, which rebuilds the recency order that
            // write saved.
            CacheItem item = map.newItem(fields[0]);
            map.setPath(item, fields[1]);
            try {
                item.status = CacheItem.CacheStatus.valueOf(fields[2]);
            } catch (IllegalArgumentException e) {
                item.status = CacheItem.CacheStatus.NONE;
            }
            // parseBoolean reads anything other than "true" (case ignored) as false.
            item.retained = Boolean.parseBoolean(fields[3]);
            try {
                item.progress = Integer.parseInt(fields[4]);
            } catch (NumberFormatException e) {
                item.progress = 0;
            }
            List<String[]> dropped;
            synchronized (map) {
                map.items.put(fields[0], item);
                // Trimming after each line keeps the map within capacity as it fills, so a longer
                // file keeps its newest non-retained entries. The files of dropped entries are
                // deleted from disk, and no listener is told because the map has none.
                dropped = map.trim();
            }
            map.deleteFiles(dropped);
        }
        return map;
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers

    private CacheItem newItem(String uri) {
        CacheItem item = new CacheItem();
        String lower = uri.toLowerCase();
        item.isLocal = !(lower.startsWith("http://") || lower.startsWith("https://"));
        return item;
    }

    private void setPath(CacheItem item, String path) {
        item.filePath = path != null ? path : "";
        // File.getName of "" is "", so an entry with no path also has no file name.
        item.fileName = new File(item.filePath).getName();
    }

    /**
     * Each CacheItem is copied as well, so callers can read entries outside the lock without
     * racing writers.
     */
    private synchronized List<Map.Entry<String, CacheItem>> copyEntries() {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
        }
        return entries;
    }

    /**
     * Drop the oldest entries that are not retained until the map is within its capacity.
     * Called with the lock held.
     * @return
     *    The uri and file path of each dropped entry, for deleteFiles once the lock is released.
     */
    private List<String[]> trim() {
        List<String[]> dropped = null;
        // e.g. capacity 2 with entries A (retained), B and C gives an excess of 1: A is skipped
        // and B is dropped. If every entry is retained, the walk reaches the end and the map stays
        // over capacity.
        int excess = items.size() - capacity;
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (excess > 0 && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            if (!entry.getValue().retained) {
                if (dropped == null) dropped = new ArrayList<>();
                dropped.add(new String[] { entry.getKey(), entry.getValue().filePath });
                // Removing through the iterator lets entries be dropped during the walk without a
                // ConcurrentModificationException.
                iterator.remove();
                excess--;
            }
        }
        return dropped;
    }

    private void deleteFiles(List<String[]> dropped) {
        // null means nothing was dropped.
        if (dropped == null) return;
        for (String[] uriAndPath : dropped) {
            String filePath = uriAndPath[1];
            // Entries with no file path, or whose file is already gone, are dropped without any
            // listener call.
            if (filePath.length() > 0) {
                File file = new File(filePath);
                if (file.exists()) {
                    boolean success = file.delete();
                    DeleteListener listener = deleteListener;
                    if (listener != null) listener.onFileDeleted(uriAndPath[0], filePath, success);
                }
            }
        }
    }
}
