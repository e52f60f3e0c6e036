/*
 * Wraps a service in a Binder that holds only a weak reference, so a client must check
 * serviceRef.get() for null once the service is gone.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client its service; the reference is weak, so a client does not keep the service alive. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
