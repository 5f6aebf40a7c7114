/*
 * Specialises MetadataStreamReceiver for String sources, passing the handler to the base and
 * opening each url on the given retriever.
 */
package com.valtavel.roqia;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the metadata of a remote track from its url. */
class UrlTrackLoader extends MetadataStreamReceiver<String> {

    UrlTrackLoader(MetadataStreamReceiverHandler handler) {
        super(handler);
    }

    @Override
    protected void setDataSource(MediaMetadataRetriever retriever, String url) {
        // The headers form is the one that takes a network address.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
