package com.evrodex.thebestthingieveridid.mp3.jklg;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's services. Clients read the service from serviceReference;
 * get() gives null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {
    final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        this.serviceReference = new WeakReference<>(service);
    }
}
