/*
 * Checks that choosing a row's ringtone, notification or alarm entry in the activity's context
 * menu copies the matching asset to external storage, registers it in the media store with its
 * type flag set, and makes it the default for that type. setUp mounts storage, grants the write
 * permission, launches the activity and logs every SetRingtoneService answer. Each test then
 * removes one precondition at a time and checks the toast, dialog or request the activity
 * produces. Context-menu groups 1, 2 and 3 choose ringtone, notification and alarm in these tests.
 */
package com.garvevik.dogwhining;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore.Audio.Media;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.nio.file.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
  static final String SET = "com.garvevik.dogwhining.SetRingtoneService.";
  final Application app = RuntimeEnvironment.getApplication();
  final List<String> answers = new ArrayList<>();
  Audio94065 activity;

  @Before
  public void setUp() {
    Host.start();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    IntentFilter filter = new IntentFilter(SET + "RINGTONE_SET");
    filter.addAction(SET + "ERROR");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context c, Intent i) {
        // Keeps only the text after SET, so answers hold RINGTONE_SET or ERROR.
        answers.add(i.getAction().substring(SET.length()));
      }
    }, filter);
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    activity = Robolectric.buildActivity(Audio94065.class, launch).setup().get();
    Host.settle();
  }

  /**
   * Builds the context menu of the row at that adapter position and returns its first item in the
   * given group, or null when the activity left that group out.
   */
  MenuItem item(int row, int group) {
    RecyclerView list = activity.findViewById(R.id.recycler);
    ContextMenuBuilder menu = new ContextMenuBuilder(activity);
    list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
    for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
    return null;
  }

  /**
   * Asserts the activity handled the entry, then lets the resulting work finish.
   */
  void choose(int row, int group) {
    assertTrue(activity.onContextItemSelected(item(row, group)));
    Host.settle();
  }

  /**
   * Presses the positive button of the latest AlertDialog, such as a permission or settings
   * explanation, then settles.
   */
  static void clickOk() {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
    Host.settle();
  }

  /**
   * Passes only when the type's default points at a media-store row whose flag column is 1, whose
   * file sits in a folder with the given name and whose bytes equal the asset; the asset path
   * resolves against the working directory, and the last answer must be RINGTONE_SET.
   */
  void assertSet(int type, String file, String folder, String flag) throws Exception {
    Uri uri = current(type);
    assertNotNull(uri);
    try (Cursor c = app.getContentResolver().query(uri, new String[] {"_data", flag}, null, null, null)) {
      assertTrue(c.moveToFirst());
      assertEquals(1, c.getInt(1));
      Path copy = Paths.get(c.getString(0));
      assertEquals(folder, copy.getParent().getFileName().toString());
      assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/audio", file)), Files.readAllBytes(copy));
    }
    assertEquals("RINGTONE_SET", answers.get(answers.size() - 1));
  }

  /**
   * Sets the WRITE_SETTINGS app-op mode for this app's uid and package.
   */
  void writeSettings(int mode) {
    AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
    shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
  }

  Uri current(int type) {
    return RingtoneManager.getActualDefaultRingtoneUri(app, type);
  }

  @Test
  public void notificationSoundForSecondRow() throws Exception {
    choose(1, 2);
    // Row 1 holds whine_2.wav, and only the notification default changes.
    assertSet(RingtoneManager.TYPE_NOTIFICATION, "whine_2.wav", "Notifications", "is_notification");
    assertNull(current(RingtoneManager.TYPE_RINGTONE));
  }

  @Test
  public void ringtoneOnlyWithTelephony() throws Exception {
    TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    // With no phone type the ringtone entry is not offered, while the alarm entry still is.
    assertNull(item(0, 1));
    assertNotNull(item(0, 3));
    shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
    MenuItem ringtone = item(0, 1);
    // The item is taken while telephony exists and telephony is removed before selection, so the
    // activity must check again and show the wifi toast instead of setting anything.
    shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    assertTrue(activity.onContextItemSelected(ringtone));
    Host.settle();
    assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
    assertNull(current(RingtoneManager.TYPE_RINGTONE));
    shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
    choose(0, 1);
    assertSet(RingtoneManager.TYPE_RINGTONE, "whine_1.wav", "Ringtones", "is_ringtone");
  }

  @Test
  public void writeSettingsScreenFirst() throws Exception {
    // With the app-op ignored, OK on the explanation opens the write-settings screen with request
    // code 50, and nothing is set until that screen returns.
    writeSettings(AppOpsManager.MODE_IGNORED);
    choose(1, 2);
    clickOk();
    ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", asked.intent.getAction());
    assertEquals(50, asked.requestCode);
    assertNull(current(RingtoneManager.TYPE_NOTIFICATION));
    writeSettings(AppOpsManager.MODE_ALLOWED);
    // The result arrives only after the app-op is allowed, which lets the pending notification
    // request complete.
    shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
    Host.settle();
    assertSet(RingtoneManager.TYPE_NOTIFICATION, "whine_2.wav", "Notifications", "is_notification");
  }

  @Test
  public void storageMountedAndPermission() throws Exception {
    // Removed storage stops the request with a toast before SetRingtoneService answers, so the
    // answer log stays empty.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    choose(1, 2);
    assertEquals("Can't set notification sound: no external storage", ShadowToast.getTextOfLatestToast());
    assertNull(current(RingtoneManager.TYPE_NOTIFICATION));
    assertTrue(answers.isEmpty());
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    shadowOf(app).denyPermissions(perms);
    // With the permission denied and a rationale due, the alarm request shows an explanation first
    // and asks for the permission only after OK, with request code 3.
    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(perms[0], true);
    choose(2, 3);
    assertNull(shadowOf(activity).getLastRequestedPermission());
    clickOk();
    assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
    shadowOf(app).grantPermissions(perms);
    // Delivering the grant for request code 3 resumes the alarm request for row 2.
    activity.onRequestPermissionsResult(3, perms, new int[] {PackageManager.PERMISSION_GRANTED});
    Host.settle();
    assertSet(RingtoneManager.TYPE_ALARM, "whine_3.wav", "Alarms", "is_alarm");
  }

  @Test
  public void missingSoundAnswersError() {
    // Starts the service directly with an asset that the assets folder lacks; it must answer ERROR
    // alone, set no default and leave no row in the external media store.
    Intent i = new Intent(app, SetRingtoneService.class);
    i.putExtra(SET + "AUDIO_ITEM", new AudioItem("Gone", "gone.wav", "", AudioItem.Source.ASSET));
    i.putExtra(SET + "AUDIO_FOLDER", "audio");
    i.putExtra(SET + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
    app.startService(i);
    Host.settle();
    assertEquals(List.of("ERROR"), answers);
    assertNull(current(RingtoneManager.TYPE_ALARM));
    try (Cursor c = app.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
      assertEquals(0, c.getCount());
    }
  }
}
