package com.lanvetix.anyar;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service hands to the screens that bind it; they reach the service through
 * serviceReference.
 */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {

		serviceReference = new WeakReference<>(service);
	}
}
