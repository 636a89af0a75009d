package com.briverel.khashiah;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client its service in the same process. */
public class LocalBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public LocalBinder(T service) {
		serviceReference = new WeakReference<>(service);
	}
}
