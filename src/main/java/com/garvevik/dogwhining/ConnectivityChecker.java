/*
 * Answers whether the device has a connected active network, using a context stored once by init;
 * before init every query finds no manager and reports no connection.
 */
package com.garvevik.dogwhining;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reports the device's network state from its ConnectivityManager. The screens hand it the
 * application context when they are created.
 */
public final class ConnectivityChecker {
  private static Context context;

  private ConnectivityChecker() {
  }

  static void init(Context anyContext) {
    // The application context is kept so the static field holds no screen.
    context = anyContext.getApplicationContext();
  }

  static ConnectivityManager getManager() {
    return context == null ? null
        : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
  }

  public static boolean isConnected() {
    ConnectivityManager manager = getManager();
    NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
    return network != null && network.isConnected();
  }
}
