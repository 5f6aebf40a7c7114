/*
 * Lets a client in the same process reach the service object that created the binder, holding that
 * service only weakly so a destroyed one can be collected.
 */
package com.valtavel.roqia;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in the same process, so they can call the bound service directly.
 * The service is held weakly so that a client keeping the binder does not keep a destroyed
 * service alive.
 */
public class LocalBinder<S extends Service> extends Binder {
    /** The service that returned this binder; null once the service has been collected. */
    public final WeakReference<S> serviceRef;

    public LocalBinder(S service) {
        // A caller must check serviceRef.get() for null before each use.
        serviceRef = new WeakReference<>(service);
    }
}
