/*
 * Tells whether the active network is unmetered.
 */
package com.garvevik.dogwhining;

import android.net.ConnectivityManager;

public final class NetworkUtils {
  private NetworkUtils() {
  }

  /**
   * True when the device is connected through a network that is not metered, such as Wi-Fi.
   */
  public static boolean isUnmetered() {
    ConnectivityManager manager = ConnectivityChecker.getManager();
    // The && dereferences manager only after isConnected has found a manager with a connected
    // network.
    return ConnectivityChecker.isConnected() && !manager.isActiveNetworkMetered();
  }
}
