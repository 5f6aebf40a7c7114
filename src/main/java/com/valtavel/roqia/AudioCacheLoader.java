/*
 * An IntentService that handles one load request at a time on its worker thread. It checks the
 * name, reads the file with AudioCacheMap.read at the default cache size, and publishes the map
 * with AudioCacheService.registerCache. Each answer is a local broadcast whose action is the
 * prefix plus the outcome, so a receiver filters on the outcomes it cares about.
 */
package com.valtavel.roqia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's files folder into a new AudioCacheMap, registers it with
 * AudioCacheService under the file's name, and answers LOADED, FILE_NOT_FOUND, CANCELLED or
 * ERROR. Each answer carries FILENAME and MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_PREFIX = "com.valtavel.roqia.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.valtavel.roqia.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.valtavel.roqia.extra.MERGE_AND_DELETE";

    // Set on the main thread, read by the worker once the file is read.
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        // A missing or empty name is answered with ERROR rather than FILE_NOT_FOUND, and a null
        // name is sent back unchanged.
        if (fileName == null || fileName.length() == 0) {
            answer("ERROR", fileName, mergeAndDelete);
            return;
        }
        // getFileStreamPath resolves the name inside the app's private files folder, the same
        // folder openFileInput reads from.
        File file = getFileStreamPath(fileName);
        if (!file.exists()) {
            answer("FILE_NOT_FOUND", fileName, mergeAndDelete);
            return;
        }
        AudioCacheMap map;
        try (InputStream in = openFileInput(fileName)) {
            map = AudioCacheMap.read(in, AudioCacheService.defaultCacheSize());
        } catch (IOException e) {
            answer("ERROR", fileName, mergeAndDelete);
            return;
        }
        // Checked after the read, so a load whose service was destroyed while reading answers
        // CANCELLED and does not register the map.
        if (destroyed) {
            answer("CANCELLED", fileName, mergeAndDelete);
            return;
        }
        // Replaces whatever was registered under the name, e.g. the empty map openCache made.
        AudioCacheService.registerCache(fileName, map);
        answer("LOADED", fileName, mergeAndDelete);
    }

    private void answer(String name, String fileName, boolean mergeAndDelete) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        // Receivers' intent filters must also list CATEGORY_DEFAULT, because IntentFilter matches
        // only when it contains every category the intent carries.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
