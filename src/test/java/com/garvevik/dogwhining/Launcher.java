/*
 * Smoke test that starts the app as the home screen would and settles its background work. It lays
 * the window out at 480x800 and prints the title and the text of each row. It then draws the
 * window into a bitmap, writes it as a PNG under target, and asserts a non-empty title and at
 * least one row. Native graphics mode is what lets draw produce real pixels.
 */
package com.garvevik.dogwhining;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Opens the app as its launcher icon does, prints the screen and saves target/screenshot.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class Launcher {
  @Test
  public void launch() throws Exception {
    Host.start();
    Context ctx = RuntimeEnvironment.getApplication();
    Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
    // Fails early with a message if the manifest declares no launcher activity.
    assertNotNull("no launcher activity in the manifest", intent);
    Audio94065 activity = Robolectric.buildActivity(Audio94065.class, intent).setup().get();
    // A settle that is still busy is only printed, so the screenshot is taken anyway.
    if (!Host.settle()) System.out.println("Still busy after 10 s");
    View decor = activity.getWindow().getDecorView();
    // The layout matches the w480dp-h800dp qualifiers and makes the RecyclerView create its rows.
    decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    decor.layout(0, 0, 480, 800);
    ActionBar bar = activity.getSupportActionBar();
    // The action bar's title is preferred, with the activity's own title as the fallback.
    CharSequence title = bar != null && bar.getTitle() != null ? bar.getTitle() : activity.getTitle();
    System.out.println("Title: " + title);
    RecyclerView list = activity.findViewById(R.id.recycler);
    int rows = list.getChildCount();
    for (int i = 0; i < rows; i++) System.out.println("Row " + (i + 1) + ": " + text(list.getChildAt(i)));
    Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(bitmap));
    File png = new File("target", "screenshot.png");
    // The path is relative to the working directory, and the result of mkdirs is not checked.
    png.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(png)) {
      // PNG is lossless, so the quality argument of 100 has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screenshot: " + png.getAbsolutePath());
    assertTrue("empty title", title != null && title.length() > 0);
    assertTrue("no rows shown", rows > 0);
  }

  /**
   * Walks the views depth-first. A TextView gives its text, a ViewGroup joins the non-empty texts
   * of its children with " | ", and any other view gives "". A row holding texts "a" and "b" gives
   * "a | b".
   */
  private static String text(View v) {
    if (v instanceof TextView) return ((TextView) v).getText().toString();
    StringBuilder sb = new StringBuilder();
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      String t = text(((ViewGroup) v).getChildAt(i));
      if (!t.isEmpty()) sb.append(sb.length() > 0 ? " | " : "").append(t);
    }
    return sb.toString();
  }
}
