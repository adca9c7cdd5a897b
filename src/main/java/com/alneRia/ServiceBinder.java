package com.alneRia;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound local service to its clients without keeping it alive.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> reference;

    ServiceBinder(T service) {
        reference = new WeakReference<>(service);
    }
}
