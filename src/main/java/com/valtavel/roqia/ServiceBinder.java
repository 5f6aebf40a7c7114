/*
 * Adds nothing to LocalBinder: the constructor passes the service straight to its superclass.
 */
package com.valtavel.roqia;

import android.app.Service;

/**
 * The name AudioCacheService uses for its binder. It is a LocalBinder, so clients cast every
 * binder they receive to LocalBinder alike.
 */
public class ServiceBinder<S extends Service> extends LocalBinder<S> {

    public ServiceBinder(S service) {
        super(service);
    }
}
