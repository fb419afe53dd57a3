package com.ixlerel.dev2092.app87824;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a service to the clients that bind it in this process. The reference is weak, so a
 * client that keeps the binder does not keep a destroyed service alive: get() may return null.
 */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
