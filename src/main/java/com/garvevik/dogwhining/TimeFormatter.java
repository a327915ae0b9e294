/*
 * Turns millisecond counts into clock strings, using Locale.US so the digits stay the same
 * whatever the device locale.
 */
package com.garvevik.dogwhining;

import java.util.Locale;

public final class TimeFormatter {
  private TimeFormatter() {
  }

  /**
   * Formats a time in milliseconds as "m:ss", or "h:mm:ss" from one hour on. For example 65000
   * gives "1:05". A negative time counts as zero.
   */
  public static String format(int millis) {
    // Fractions of a second are dropped. 3725999 gives 3725 seconds, which is 1 hour, 2 minutes
    // and 5 seconds, so "1:02:05".
    int seconds = Math.max(millis, 0) / 1000;
    int hours = seconds / 3600;
    int minutes = (seconds / 60) % 60;
    seconds = seconds % 60;
    return hours > 0
        ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
        : String.format(Locale.US, "%d:%02d", minutes, seconds);
  }
}
