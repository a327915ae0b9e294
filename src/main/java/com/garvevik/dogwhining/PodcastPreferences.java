/*
 * Reads the chosen player type from the default shared preferences.
 */
package com.garvevik.dogwhining;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
  private PodcastPreferences() {
  }

  /**
   * The player type kept in the default preferences under "player_type", STREAM when none is kept.
   */
  public static PlayerType getPlayerType(Context context) {
    // A stored name that is no PlayerType constant makes valueOf throw IllegalArgumentException.
    return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
        .getString("player_type", PlayerType.STREAM.name()));
  }
}
