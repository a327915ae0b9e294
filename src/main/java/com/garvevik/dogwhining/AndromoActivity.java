/*
 * Gives the app's screens one shared onCreate. It first calls the subclass's setContentView(),
 * then, if the subclass enables it, turns the layout's toolbar into the action bar. The abstract
 * hooks decide whether the up arrow shows and whether the toolbar colour also goes to the status
 * bar. ParentNavigation uses getParentClassNamesArray to decide whether a screen has somewhere to
 * go up to.
 */
package com.garvevik.dogwhining;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the screen's layout through {@link #setContentView()}
 * and, when {@link #isToolbarEnabled()}, makes the layout's toolbar the action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity {

  /**
   * Tells whether a screen has a parent screen to go up to.
   */
  public static class ParentNavigation {
    /**
     * True when the screen's parent class names name a class other than the screen's own.
     */
    public boolean isParentReachable(Activity activity, String style) {
      // Only AndromoActivity subclasses declare parent class names, so any other activity has no
      // parent.
      if (!(activity instanceof AndromoActivity)) {
        return false;
      }
      String ownName = activity.getClass().getSimpleName();
      // The simple class name is compared with each entry, and the first different one is enough:
      // for "Main" with ["Main", "Detail"] the result is true at "Detail". An empty array, or one
      // holding only the screen's own name, gives false.
      for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
        if (!ownName.equals(name)) {
          return true;
        }
      }
      return false;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ConnectivityChecker.init(this);
    // This must run before the toolbar lookup below, because findViewById searches the layout that
    // the subclass has just set.
    setContentView();
    if (isToolbarEnabled()) {
      Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
      // A layout without R.id.toolbar skips all toolbar setup, and the screen keeps whatever
      // action bar its theme gives.
      if (toolbar != null) {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
          // The up arrow appears for detail screens and for screens that report a reachable
          // parent.
          actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
        Drawable background = toolbar.getBackground();
        // Only a plain ColorDrawable yields a colour; any other background, or none, gives -1.
        int color = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
        // The hook is called even when the colour is -1, and the text colour passed is always -1.
        onToolbarSwatchReady(color, -1);
        // Window.setStatusBarColor exists only from API 21, and the subclass must also ask for it;
        // a toolbar with no colour leaves the status bar alone.
        if (color != -1 && getHandleCustomWindowColor()
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          getWindow().setStatusBarColor(color);
        }
      }
    }
  }

  /**
   * Without a support action bar (toolbar disabled or missing), the title goes to the window
   * instead.
   */
  protected void setToolbarTitle(int titleResId) {
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(titleResId);
    } else {
      setTitle(titleResId);
    }
  }

  /**
   * Ends a subclass's onCreateOptionsMenu once it has inflated its own menu into menu.
   */
  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateDefault) {
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Called by the ad service when an ad that was held back may now be loaded.
   */
  public void onDelayedAdLoad() {
  }

  /**
   * Must set the screen's layout; onCreate calls it before the toolbar lookup.
   */
  protected abstract void setContentView();

  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  protected abstract boolean getHandleCustomWindowColor();

  /**
   * Entries are compared with the activity's simple class name, not its full name.
   */
  public abstract String[] getParentClassNamesArray();

  protected abstract boolean isDetailActivity();

  protected abstract boolean isParentReachable();

  protected abstract boolean isToolbarEnabled();

  /**
   * Called with the toolbar's colour, or -1 when it has none, once the toolbar is set up.
   */
  protected void onToolbarSwatchReady(int color, int textColor) {
  }
}
