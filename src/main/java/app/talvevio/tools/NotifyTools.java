/*
 * Builds and posts the app's notifications through NotificationCompat. Each show method reads a
 * sound URI stored under "ntf_sound" in ImportTrayPreferences and a vibration pattern from
 * SharedPrefsHelper. It wraps a target intent in a PendingIntent, builds an auto-cancelling
 * notification in the shared group "group_key_kidcontrol" and posts it under a fixed ID, so a
 * repeat call replaces the earlier one. The update prompt's dismiss action is a broadcast to
 * OneTaskAlarmReceiver, which cancels that notification by the same UPDATE_APP_ID.
 */
package app.talvevio.tools;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.talvevio.MainActivity;
import app.talvevio.R;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.prefs.SharedPrefsHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NotifyTools {
  /**
   * Computed once when the class loads: "812" followed by the current year and month in yyyyMM
   * form, parsed to a nine-digit int that stays below Integer.MAX_VALUE. It stays fixed for the
   * life of the process and differs between processes started in different months, so a
   * location-off notification from an earlier month is not replaced by a later one. It is public
   * and non-final, so other code can reassign it.
   */
  public static
  int ntfctnIdLctnOff = Integer.parseInt("812" + new SimpleDateFormat("yyyyMM").format(new Date()));

  /**
   * Posts the update prompt with two actions. The dismiss action broadcasts to
   * OneTaskAlarmReceiver, and the download action, like a tap on the body, opens the store intent.
   */
  public static void showUpdateNotification(Context context) {
    //======================ОБЖЕКТ ПЕРЕХОДА ИЗ УВЕДОМЛЕНИЯ
    Intent updac;
    try {
      // If building the market intent throws ActivityNotFoundException, the web store URL is used
      // instead.
      updac = SharedPrefsHelper.rateIntentForUrl(context, "market://details");
    } catch (ActivityNotFoundException e) {
      updac = SharedPrefsHelper.rateIntentForUrl(context, "http://play.google.com/store/apps/details");
    }
    // FLAG_ONE_SHOT lets this PendingIntent fire only once, and the body tap and the download
    // action share it, so whichever is used first consumes it.
    PendingIntent conIntent = PendingIntent.getActivity(context, 0, updac,
        PendingIntent.FLAG_ONE_SHOT);
    //=============ОБЖЕКТ ЗВУКА ======================
    final String ALARM_SOUND = "android.resource://" + context.getPackageName() + "";
    // Explicit broadcast to OneTaskAlarmReceiver; its "cancel_update" extra is the flag that
    // receiver checks before recording the choice and cancelling UPDATE_APP_ID.
    Intent cancelNtfUpdate = new Intent(context, OneTaskAlarmReceiver.class);
    cancelNtfUpdate.putExtra("cancel_update", true);
    // FLAG_UPDATE_CURRENT keeps an existing matching PendingIntent but replaces its extras with
    // these.
    PendingIntent cancelUpdate = PendingIntent.getBroadcast(context,
        0, cancelNtfUpdate, PendingIntent.FLAG_UPDATE_CURRENT);
    // Get the shared preferences
    ImportTrayPreferences sharedPrefs = new ImportTrayPreferences(context);
    // A sound stored under "ntf_sound" wins; otherwise the package resource URI built above is
    // what setSound receives after Uri.parse.
    String codeSound = sharedPrefs.getString("ntf_sound", ALARM_SOUND);
    //ЗВУК ИЗ НАСТРОЕК ПРИЛОЖЕНИЯ
    NotificationCompat.Builder notification =
        new NotificationCompat.Builder(context)
            .setSmallIcon(R.drawable.ic_stat_kc_notification)
            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.ic_launcher))
            .setSound(Uri.parse(codeSound))
            .setContentTitle(context.getString(R.string.app_name))
            .setVibrate(SharedPrefsHelper.getNotifyVibratePref(context))
            .setContentText(context.getString(R.string.update_now_message))
            .addAction(R.drawable.ic_stat_close, context.getString(R.string.rate5stars_no), cancelUpdate)
            .addAction(R.drawable.ic_stat_notification_system_update, context.getString(R.string.text_download),
                conIntent)
            .setStyle(new NotificationCompat.BigTextStyle()
                .bigText(context.getString(R.string.update_now_message)))
            .setGroup("group_key_kidcontrol")
            .setAutoCancel(true)
            .setContentIntent(conIntent);

    //=========== ВЫПОЛНЕНИЕ ===================
    NotificationManager notificationManager =
        (NotificationManager) context
            .getSystemService(Context.NOTIFICATION_SERVICE);
    // Posting under UPDATE_APP_ID replaces any update prompt already shown, and it is the ID
    // OneTaskAlarmReceiver cancels.
    notificationManager.notify(NotificationID.UPDATE_APP_ID, notification.build());
  }

  /**
   * Prompts the user to add zones; tapping opens MainActivity with the "openPlaces" extra set to
   * true.
   */
  public static void showAddZonesNotification(Context context) {
    //=============ОБЖЕКТ ЗВУКА ======================
    final String ALARM_SOUND = "android.resource://" + context.getPackageName() + "";
    // Get the shared preferences
    ImportTrayPreferences sharedPrefs = new ImportTrayPreferences(context);
    String codeSound = sharedPrefs.getString("ntf_sound", ALARM_SOUND);
    //ЗВУК ИЗ НАСТРОЕК ПРИЛОЖЕНИЯ
    long[] pattern = SharedPrefsHelper.getNotifyVibratePref(context);
    Intent i = new Intent(context, MainActivity.class);
    // With FLAG_ACTIVITY_CLEAR_TOP, if MainActivity is already in the task, the activities above
    // it are cleared rather than another copy being stacked on top.
    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    i.putExtra("openPlaces", true);
    // FLAG_UPDATE_CURRENT rewrites the extras of a matching PendingIntent, so the delivered intent
    // carries "openPlaces" even when an older PendingIntent exists.
    PendingIntent pIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
    NotificationCompat.Builder notification =
        new NotificationCompat.Builder(context)
            .setSmallIcon(R.drawable.ic_stat_kc_notification)
            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.ic_placeholder))
            .setColor(ContextCompat.getColor(context, R.color.kc_green3))
            .setSound(Uri.parse(codeSound))
            .setLights(Color.GREEN, 1500, 1000)
            .setContentTitle(context.getString(R.string.app_name))
            .setVibrate(pattern)
            .setContentText(context.getString(R.string.scrn2_dscrptn))
            .setStyle(new NotificationCompat.BigTextStyle()
                .bigText(context.getString(R.string.scrn2_dscrptn)))
            .setGroup("group_key_kidcontrol")
            .setAutoCancel(true)
            .setContentIntent(pIntent);
    //=========== ВЫПОЛНЕНИЕ ===================
    NotificationManager notificationManager =
        (NotificationManager) context
            .getSystemService(Context.NOTIFICATION_SERVICE);
    // ADD_ZONES is fixed, so a second call replaces the first prompt instead of stacking another.
    notificationManager.notify(NotificationID.ADD_ZONES, notification.build());
  }

  /**
   * Warns that location is off; the body tap and the single action button both open the system
   * location settings through the same PendingIntent.
   */
  public static void showLocationOffNotification(Context context) {
    //=============ОБЖЕКТ ЗВУКА ======================
    final String ALARM_SOUND = "android.resource://" + context.getPackageName() + "";
    // Get the shared preferences
    ImportTrayPreferences sharedPrefs = new ImportTrayPreferences(context);
    String codeSound = sharedPrefs.getString("ntf_sound", ALARM_SOUND);
    //ЗВУК ИЗ НАСТРОЕК ПРИЛОЖЕНИЯ
    long[] pattern = SharedPrefsHelper.getNotifyVibratePref(context);
    final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    NotificationCompat.Builder notification =
        new NotificationCompat.Builder(context)
            .setSmallIcon(R.drawable.ic_stat_kc_notification)
            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.ic_stop_signal))
            .setColor(ContextCompat.getColor(context, R.color.kc_green3))
            .setSound(Uri.parse(codeSound))
            .setLights(Color.GREEN, 1500, 1000)
            .setContentTitle(context.getString(R.string.problem_snack_mssg))
            .setVibrate(pattern)
            .setContentText(context.getString(R.string.gpsoff_ntfctn))
            .setStyle(new NotificationCompat.BigTextStyle()
                .bigText(context.getString(R.string.gpsoff_ntfctn)))
            .setGroup("group_key_kidcontrol")
            .setAutoCancel(true)
            .setContentIntent(pIntent)
            .addAction(R.drawable.ic_bug_report_black_24dp,
                context.getString(R.string.problems_snack_bttn), pIntent);
    //=========== ВЫПОЛНЕНИЕ ===================
    NotificationManager notificationManager =
        (NotificationManager) context
            .getSystemService(Context.NOTIFICATION_SERVICE);
    // Uses the month-derived ntfctnIdLctnOff rather than a NotificationID constant, so repeated
    // calls in one process replace each other.
    notificationManager.notify(ntfctnIdLctnOff, notification.build());
  }

  /**
   * Shows a permission problem with the caller's text cntnt as both the collapsed and expanded
   * body; tapping opens this app's system details screen.
   */
  public static void showNeedPermissionNotification(Context context, String cntnt) {
    //=============ОБЖЕКТ ЗВУКА ======================
    final String ALARM_SOUND = "android.resource://" + context.getPackageName() + "";
    // Get the shared preferences
    ImportTrayPreferences sharedPrefs = new ImportTrayPreferences(context);
    String codeSound = sharedPrefs.getString("ntf_sound", ALARM_SOUND);
    //ЗВУК ИЗ НАСТРОЕК ПРИЛОЖЕНИЯ
    long[] pattern = SharedPrefsHelper.getNotifyVibratePref(context);
    // The "package:" URI names this app, so Settings opens its own details page, where its
    // permissions can be changed.
    final Intent sysintent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:" + context.getPackageName()));
    PendingIntent pIntent = PendingIntent.getActivity(context, 0, sysintent, PendingIntent.FLAG_UPDATE_CURRENT);
    NotificationCompat.Builder notification =
        new NotificationCompat.Builder(context)
            .setSmallIcon(R.drawable.ic_stat_kc_notification)
            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.ic_stop_signal))
            .setColor(ContextCompat.getColor(context, R.color.kc_green3))
            .setSound(Uri.parse(codeSound))
            .setLights(Color.GREEN, 1500, 1000)
            .setContentTitle(context.getString(R.string.problem_snack_mssg))
            .setVibrate(pattern)
            .setContentText(cntnt)
            .setStyle(new NotificationCompat.BigTextStyle()
                .bigText(cntnt))
            .setGroup("group_key_kidcontrol")
            .setAutoCancel(true)
            .setContentIntent(pIntent);
    //=========== ВЫПОЛНЕНИЕ ===================
    NotificationManager notificationManager =
        (NotificationManager) context
            .getSystemService(Context.NOTIFICATION_SERVICE);
    // NEED_PERMISSION is fixed, so a later call with different cntnt replaces the text of one
    // already shown.
    notificationManager.notify(NotificationID.NEED_PERMISSION, notification.build());
  }

  /**
   * Announces a new feature and opens MainActivity on tap, without extras.
   */
  public static void showNewFeatureNotification(Context context) {
    //=============ОБЖЕКТ ЗВУКА ======================
    final String ALARM_SOUND = "android.resource://" + context.getPackageName() + "";
    // Get the shared preferences
    ImportTrayPreferences sharedPrefs = new ImportTrayPreferences(context);
    String codeSound = sharedPrefs.getString("ntf_sound", ALARM_SOUND);
    //ЗВУК ИЗ НАСТРОЕК ПРИЛОЖЕНИЯ
    long[] pattern = SharedPrefsHelper.getNotifyVibratePref(context);
    Intent i = new Intent(context, MainActivity.class);
    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Request code 5 keeps this PendingIntent apart from the one in showAddZonesNotification. Both
    // target MainActivity, and PendingIntent matching ignores extras and flags. With the same
    // code, FLAG_UPDATE_CURRENT would return that PendingIntent and replace its extras, dropping
    // "openPlaces".
    PendingIntent pIntent = PendingIntent.getActivity(context, 5, i, PendingIntent.FLAG_UPDATE_CURRENT);
    NotificationCompat.Builder notification =
        new NotificationCompat.Builder(context)
            .setSmallIcon(R.drawable.ic_stat_kc_notification)
            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.ic_lighthouse))
            .setColor(ContextCompat.getColor(context, R.color.kc_green3))
            .setSound(Uri.parse(codeSound))
            .setLights(Color.GREEN, 1500, 1000)
            .setContentTitle(context.getString(R.string.new_feature))
            .setVibrate(pattern)
            .setContentText(context.getString(R.string.prem_feature_sms_location))
            .setStyle(new NotificationCompat.BigTextStyle()
                .bigText(context.getString(R.string.prem_feature_sms_location)))
            .setGroup("group_key_kidcontrol")
            .setAutoCancel(true)
            .setContentIntent(pIntent);
    //=========== ВЫПОЛНЕНИЕ ===================
    NotificationManager notificationManager =
        (NotificationManager) context
            .getSystemService(Context.NOTIFICATION_SERVICE);
    // Posted under NEW_FEATURE, the ID removeNewFeatureNotification cancels.
    notificationManager.notify(NotificationID.NEW_FEATURE, notification.build());
  }

  /**
   * Removes the new-feature notification if it is shown; cancelling an ID with nothing posted has
   * no effect.
   */
  public static void removeNewFeatureNotification(Context context) {
    NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // getSystemService can return null, and the guard then skips the cancel.
    if (nMgr != null) {
      nMgr.cancel(NotificationID.NEW_FEATURE);
    }
  }
}
