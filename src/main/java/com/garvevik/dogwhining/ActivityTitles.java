/*
 * Looks up a screen's title by name at run time, using the screen's position in the
 * activity_000_classes string array.
 */
package com.garvevik.dogwhining;

import android.content.Context;
import android.content.res.Resources;

public final class ActivityTitles {
  private ActivityTitles() {
  }

  /**
   * The title of the activity at index in the activity_000_classes array: the string named after
   * its class with "_activity_title" added. An index outside the array gives the app's name.
   */
  public static String getTitle(Context context, int index) {
    Resources resources = context.getResources();
    String[] classNames = resources.getStringArray(R.array.activity_000_classes);
    if (index >= 0 && index < classNames.length) {
      // A title string is found by name, so each class needs only a string resource; for class
      // "Foo" at index 0 the lookup is "Foo_activity_title", and getIdentifier gives 0 when no
      // such string exists.
      int id = resources.getIdentifier(classNames[index] + "_activity_title", "string",
          context.getPackageName());
      if (id != 0) {
        return context.getString(id);
      }
    }
    return context.getString(R.string.app_name);
  }
}
