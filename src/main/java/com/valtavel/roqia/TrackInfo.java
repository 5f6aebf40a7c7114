/*
 * Plain mutable holder whose fields start as empty strings rather than null.
 */
package com.valtavel.roqia;

/** A track's tag details as the track info dialog shows them; "" when unknown. */
class TrackInfo {
    String artist = "";
    String album = "";
    String year = "";
}
