/*
 * Single-method callback that hands a TrackInfo result back to its caller.
 */
package com.valtavel.roqia;

/** Receives a track's tag details; trackInfo is null when none could be read. */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
