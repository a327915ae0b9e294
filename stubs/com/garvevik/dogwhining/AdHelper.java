package com.garvevik.dogwhining;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it shows no ad and hides the ad
 * space.
 */
public final class AdHelper {
  private AdHelper() {
  }

  public static void load(Activity activity, LinearLayout adLayout) {
    if (adLayout != null) {
      adLayout.setVisibility(View.GONE);
    }
  }

  public static void refresh() {
  }
}
