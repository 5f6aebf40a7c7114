/*
 * Reads stream metadata on a TrackInfoTask worker thread. Subclasses supply only setDataSource,
 * and doInBackground extracts the title and bitrate, packs them into a DownloadResult and reports
 * to the handler unless the task is cancelled. The retriever is released in finally on both the
 * success and the error path.
 */
package com.valtavel.roqia;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a track's stream metadata with MediaMetadataRetriever into a DownloadResult. Subclasses
 * say where the data comes from. The handler is called on the worker thread, and not at all once
 * the task is cancelled.
 */
abstract class MetadataStreamReceiver<P> extends TrackInfoTask<P, DownloadResult> {

    interface MetadataStreamReceiverHandler {
        void onMetadata(DownloadResult item);

        void onError();
    }

    private final MetadataStreamReceiverHandler handler;

    MetadataStreamReceiver(MetadataStreamReceiverHandler handler) {
        this.handler = handler;
    }

    /** Points the retriever at the source; throws when the source cannot be read. */
    protected abstract void setDataSource(MediaMetadataRetriever retriever, P source) throws IOException;

    @SafeVarargs
    @Override
    protected final DownloadResult doInBackground(P... params) {
        DownloadResult result;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first parameter is read. An empty array throws into the RuntimeException
            // catch and reports onError.
            setDataSource(retriever, params[0]);
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            // Integer division turns bit/s into kbit/s, so "128000" becomes 128 and "999" becomes
            // 0.
            int bitrate = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)) / 1000;
            // serverStatus 1: the stream answered. Listener counts are a Shoutcast server's; a
            // plain stream has none.
            result = new DownloadResult(title, 1, 0, 0, 0, 0, bitrate);
        } catch (IOException | RuntimeException e) {
            if (!isCancelled()) {
                handler.onError();
            }
            return null;
        } finally {
            release(retriever);
        }
        if (!isCancelled()) {
            handler.onMetadata(result);
        }
        return result;
    }

    /**
     * Swallows failures, so a problem while releasing never replaces a result or error report that
     * has already been decided.
     */
    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // Nothing more to free; the result is already read.
        }
    }

    /** METADATA_KEY_BITRATE is a decimal string in bit/s; missing or odd values count as 0. */
    private static int parseInt(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
