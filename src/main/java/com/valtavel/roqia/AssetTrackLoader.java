/*
 * Gives a MediaMetadataRetriever the byte range of a bundled asset for the MetadataStreamReceiver
 * base, and closes the descriptor whether or not the retriever accepts it.
 */
package com.valtavel.roqia;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the metadata of a bundled track from its asset file descriptor. */
class AssetTrackLoader extends MetadataStreamReceiver<AssetFileDescriptor> {

    AssetTrackLoader(MetadataStreamReceiverHandler handler) {
        super(handler);
    }

    @Override
    protected void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) throws IOException {
        try {
            // The offset and length are needed because an asset's descriptor points into the
            // package file; the bare file descriptor would start reading at the start of that
            // file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            // The retriever needs the descriptor only during setDataSource, and the screen hands
            // it over without closing it.
            afd.close();
        }
    }
}
