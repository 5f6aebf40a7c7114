package com.valtavel.roqia;

import android.os.AsyncTask;

/**
 * Base type of the background tasks that fetch a track's details for the track info dialog. The
 * screen keeps the running one in a single field so it can cancel it with cancel(true).
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
