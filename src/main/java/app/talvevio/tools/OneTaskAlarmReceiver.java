/*
 * Handles the dismiss broadcast from the update notification built by
 * NotifyTools.showUpdateNotification. When the "cancel_update" extra is true, it stores
 * "updateLater" as true and cancels the notification posted under UPDATE_APP_ID.
 */
package app.talvevio.tools;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import androidx.legacy.content.WakefulBroadcastReceiver;

import app.talvevio.prefs.ImportTrayPreferences;

public class OneTaskAlarmReceiver extends WakefulBroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    ImportTrayPreferences data = new ImportTrayPreferences(context);
    // A missing extra reads as false, so any other intent changes nothing.
    if (intent.getBooleanExtra("cancel_update", false)) {
      intent.removeExtra("cancel_update");
      data.put("updateLater", true);
      NotificationManager nMgr = (NotificationManager)
          context.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nMgr != null) {
        nMgr.cancel(NotificationID.UPDATE_APP_ID);
      }
    }
  }
}
