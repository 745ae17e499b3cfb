/*
 * Covers the notification side of the app through the system NotificationManager, which
 * Robolectric records so that each posted notification can be read back by its id.
 * NotificationUtils builds channels and builders, NotifyTools posts and removes notifications
 * under fixed ids, and OneTaskAlarmReceiver handles the update notification's close action. Most
 * checks unwrap each PendingIntent to the Intent saved in it and read that Intent's extras, data
 * or action. The last test checks that ImportTrayPreferences moves values out of an older
 * SharedPreferences file the first time it is built.
 */
package app.talvevio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.tools.NotificationUtils;
import app.talvevio.tools.NotifyTools;
import app.talvevio.tools.OneTaskAlarmReceiver;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The notifications, the update receiver and the preferences migration.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private Application app;
    private NotificationManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Intent target(PendingIntent intent) {
        // Robolectric keeps the Intent a PendingIntent was made from; reading it shows what a tap
        // would start.
        return shadowOf(intent).getSavedIntent();
    }

    private static String text(Notification notification) {
        // String.valueOf turns a missing text into "null", so a missing text fails the equality
        // checks instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void notificationUtilsMakesBothChannelsAndEveryBuilder() {
        // Building NotificationUtils creates both channels; the lookups that follow find them
        // without any other call.
        NotificationUtils utils = new NotificationUtils(app);
        NotificationChannel alert = manager.getNotificationChannel("ALERT_CHANNEL");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, alert.getImportance());
        // A channel sound is an android.resource URI made of the package name and the raw resource
        // id.
        assertEquals("android.resource://app.talvevio/" + R.raw.danger_zone_enter_exit, alert.getSound().toString());
        NotificationChannel normal = manager.getNotificationChannel("DEFAULT_CHANNEL");
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, normal.getImportance());
        assertEquals("android.resource://app.talvevio/" + R.raw.notification, normal.getSound().toString());

        Intent added = new Intent(app, MainActivity.class).putExtra("watchadded", true);
        Notification watch = utils.getWatchAddedNotification(added, "Watch", "Tom is added").build();
        assertTrue(target(watch.contentIntent).getBooleanExtra("watchadded", false));
        // The builder sets FLAG_ACTIVITY_CLEAR_TOP on the caller's own intent object, so the flags
        // show on "added" itself and they are the only flags set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, added.getFlags());

        Notification update = utils.getUpdateAppNotification().build();
        assertEquals("DEFAULT_CHANNEL", update.getChannelId());
        assertEquals("A new version of the app is available", text(update));
        assertEquals("market://details?id=app.talvevio", target(update.contentIntent).getDataString());
        assertTrue(target(update.actions[0].actionIntent).getBooleanExtra("cancel_update", false));

        Notification zones = utils.getAddZonesNotification().build();
        assertTrue(target(zones.contentIntent).getBooleanExtra("openPlaces", false));
        assertEquals("Add places to know when your family comes and goes", text(zones));

        Notification sos = utils.getSosNotification("SOS", "Anna needs help").build();
        assertEquals("ALERT_CHANNEL", sos.getChannelId());
        assertEquals(R.layout.sos_notification, sos.contentView.getLayoutId());

        Notification danger = utils.getDangerZoneNotification("Zone", "Anna left school").build();
        assertEquals("ALERT_CHANNEL", danger.getChannelId());
        assertEquals(MainActivity.class.getName(), target(danger.contentIntent).getComponent().getClassName());

        Notification plain = utils.getDefaultNotification("Hi", "Anna is home", R.mipmap.ic_launcher).build();
        assertEquals("Hi", String.valueOf(plain.extras.getCharSequence(Notification.EXTRA_TITLE)));

    }

    @Test
    public void eachNotificationTapCarriesItsOwnExtras() {
        NotificationUtils utils = new NotificationUtils(app);
        // Android treats PendingIntents as equal when their intents match apart from extras.
        // Building the watch-added notification first lets the loop show whether its "watchadded"
        // extra reaches the notifications built after it.
        utils.getWatchAddedNotification(new Intent(app, MainActivity.class).putExtra("watchadded", true), "Watch", "Tom").build();
        for (Notification later : List.of(utils.getSosNotification("SOS", "Anna needs help").build(),
                utils.getDangerZoneNotification("Zone", "Anna left school").build(),
                utils.getDefaultNotification("Hi", "Anna is home", R.mipmap.ic_launcher).build())) {
            assertFalse(target(later.contentIntent).hasExtra("watchadded"));
        }
        NotifyTools.showAddZonesNotification(app);
        NotifyTools.showNewFeatureNotification(app);
        // Id 1113 is the new-feature notification; it must not pick up "openPlaces" from the
        // add-zones notification posted just before it.
        assertFalse(target(shadowOf(manager).getNotification(1113).contentIntent).hasExtra("openPlaces"));
    }

    @Test
    public void aNotificationStillOpensTheAppAfterAnotherOneWasTapped() throws Exception {
        NotificationUtils utils = new NotificationUtils(app);
        Notification first = utils.getSosNotification("SOS", "Anna needs help").build();
        Notification second = utils.getSosNotification("SOS", "Anna needs help again").build();
        // Both are sent in turn; sending the first must not stop the second, and the recorded
        // start is MainActivity.
        first.contentIntent.send();
        second.contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notifyToolsNotificationsShowOnAndroid8AndLater() {
        NotifyTools.showAddZonesNotification(app);
        // 6866 is the id under which NotifyTools posts the add-zones notification.
        String channel = shadowOf(manager).getNotification(6866).getChannelId();
        // Android 8 and later drop a notification without a channel unless the app targets below 26.
        assertTrue(channel == null ? app.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.O
                : manager.getNotificationChannel(channel) != null);
    }

    @Test
    public void notifyToolsShowsAndRemovesItsNotifications() {
        NotifyTools.showUpdateNotification(app);
        NotifyTools.showAddZonesNotification(app);
        NotifyTools.showLocationOffNotification(app);
        NotifyTools.showNeedPermissionNotification(app, "Allow location");
        NotifyTools.showNewFeatureNotification(app);
        // Ids in use: 1112 for the update, 6866 for add zones, ntfctnIdLctnOff for location off,
        // 9899 for the permission request and 1113 for the new feature.
        assertEquals("A new version of the app is available", text(shadowOf(manager).getNotification(1112)));
        assertTrue(target(shadowOf(manager).getNotification(6866).contentIntent).getBooleanExtra("openPlaces", false));
        Notification off = shadowOf(manager).getNotification(NotifyTools.ntfctnIdLctnOff);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, target(off.contentIntent).getAction());
        assertEquals("Fix", off.actions[0].title.toString());
        Notification permission = shadowOf(manager).getNotification(9899);
        assertEquals("Allow location", text(permission));
        // The permission notification opens the app's own details page, named by a "package:" URI.
        assertEquals("package:app.talvevio", target(permission.contentIntent).getDataString());
        assertEquals("Premium: locate your child by SMS", text(shadowOf(manager).getNotification(1113)));

        NotifyTools.removeNewFeatureNotification(app);
        assertNull(shadowOf(manager).getNotification(1113));
        // Five distinct ids were posted and one removed, which leaves four. A repeated id would
        // leave fewer.
        assertEquals(4, shadowOf(manager).size());
    }

    @Test
    public void cancelUpdateSetsUpdateLaterAndCancelsTheUpdateNotification() {
        NotifyTools.showUpdateNotification(app);
        NotifyTools.showNewFeatureNotification(app);
        // An intent without "cancel_update" must leave the update notification alone.
        new OneTaskAlarmReceiver().onReceive(app, new Intent());
        assertNotNull(shadowOf(manager).getNotification(1112));

        Intent close = target(shadowOf(manager).getNotification(1112).actions[0].actionIntent);
        // The close action's own intent sets "updateLater" and cancels only id 1112; the
        // new-feature notification 1113 stays.
        new OneTaskAlarmReceiver().onReceive(app, close);
        assertTrue(new ImportTrayPreferences(app).getBoolean("updateLater", false));
        assertNull(shadowOf(manager).getNotification(1112));
        assertNotNull(shadowOf(manager).getNotification(1113));
    }

    @Test
    public void migrationMovesListedKeysRenamesThePremiumFlagAndLeavesTheRest() {
        SharedPreferences old = app.getSharedPreferences("ru.kidcontrol.gpstracker.prefs", Context.MODE_PRIVATE);
        // commit() writes at once, so the values are in the old file before ImportTrayPreferences
        // is built and runs the migration.
        old.edit().putString("accStatInfo", "1:2027-01-01:null").putBoolean("premCnfrmSuccess", true)
                .putBoolean("isParent", false).putInt("kcGfncsAmnt", 3).putFloat("latitude", 55.75f)
                .putString("unlisted", "stays").commit();

        ImportTrayPreferences prefs = new ImportTrayPreferences(app);
        assertEquals("1:2027-01-01:null", prefs.getString("accStatInfo", ""));
        // premCnfrmSuccess is moved under the new key kcPremConfirmed, and the old key no longer
        // reads as true.
        assertTrue(prefs.getBoolean("kcPremConfirmed", false));
        assertFalse(prefs.getBoolean("premCnfrmSuccess", false));
        // Read with a default of true, so false can only come from the moved value.
        assertFalse(prefs.getBoolean("isParent", true));
        assertEquals(3, prefs.getInt("kcGfncsAmnt", 0));
        // The float latitude reads back as the string "55.75".
        assertEquals("55.75", prefs.getString("latitude", ""));
        assertNull(prefs.getString("unlisted", null));
        // Moved keys are removed from the old file; only the key that is not on the list remains.
        assertEquals(java.util.Set.of("unlisted"), old.getAll().keySet());

        old.edit().putInt("kcGfncsAmnt", 8).commit();
        // A value written to the old file after migration is ignored, so the migration does not
        // run a second time.
        assertEquals(3, new ImportTrayPreferences(app).getInt("kcGfncsAmnt", 0));
    }
}
