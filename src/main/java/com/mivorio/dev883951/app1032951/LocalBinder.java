/*
 * Wraps a service in a WeakReference inside a Binder. serviceReference.get() returns null once the
 * service has been collected, so clients must check the result for null.
 */
package com.mivorio.dev883951.app1032951;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's own services to clients in the same process. The client reads the
 * service from serviceReference; the reference is weak so a held binder does not keep a destroyed
 * service alive.
 */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public LocalBinder(final T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
