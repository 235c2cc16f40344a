/*
 * Generic Binder that carries one object of type T through a WeakReference, so holding the binder
 * alone does not keep that object reachable.
 */
package com.mivorio.dev658544.app960989;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that the app's bound services hand to their clients: it gives the service itself,
 * held weakly, so get() may return null.
 */
public class AudioBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public AudioBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
