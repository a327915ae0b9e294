/*
 * Hands a bound client a weak reference to the service it wraps.
 */
package com.garvevik.dogwhining;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A binder for services used only inside this process. It holds the service weakly, so a client
 * that keeps the binder does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
  /**
   * get() returns null once the service has been collected.
   */
  public final WeakReference<T> serviceRef;

  public LocalBinder(T service) {
    serviceRef = new WeakReference<>(service);
  }
}
