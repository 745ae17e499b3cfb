/*
 * A ContextWrapper that builds the app's notifications. On construction it reads the user's sound
 * and vibration preferences and, on Android O and later, registers two channels: a default channel
 * and a high-importance alert channel. Each get*Notification method returns a
 * NotificationCompat.Builder on one of those channels with its tap action already set. Callers
 * finish the builder and post it through getManager() with an ID, for example from NotificationID.
 * On O and later the channel's own sound, vibration and light settings take effect instead of the
 * per-builder values set here.
 */
package app.talvevio.tools;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import android.widget.RemoteViews;

import app.talvevio.MainActivity;
import app.talvevio.R;
import app.talvevio.prefs.Constants;
import app.talvevio.prefs.ImportTrayPreferences;
import app.talvevio.prefs.SharedPrefsHelper;

/**
 * Extending ContextWrapper lets this object act as the Context for intents, resources and
 * preferences.
 */
public class NotificationUtils extends ContextWrapper {
    /**
     * Created lazily by getManager().
     */
    private NotificationManager mManager;
    /**
     * Holds the user's chosen sound as a URI string, falling back to the bundled notification
     * sound resource.
     */
    private String mNotificationSoundUri;
    private long[] mNotificationVibrate;

    public NotificationUtils(Context context) {
        super(context);

        ImportTrayPreferences prefs = new ImportTrayPreferences(this);
        // Preferences are read before createChannels() because the default channel copies
        // mNotificationSoundUri. Reversing the order would register the channel with a null sound.
        mNotificationVibrate = SharedPrefsHelper.getNotifyVibratePref(this);
        mNotificationSoundUri = prefs.getString("ntf_sound",
                "android.resource://" + getPackageName() + "/" + R.raw.notification);

        // Channels exist only from Android O; on older versions the builders' own sound, vibration
        // and lights apply directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannels();
        }
    }

    /**
     * Creating a channel that already exists does not reset settings the user changed for it, so
     * this can run on every construction. For the same reason, a new sound preference does not
     * reach a channel that has already been registered.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void createChannels() {
        NotificationChannel notificationChannel = new NotificationChannel(Constants.DEFAULT_CHANNEL_ID,
                Constants.DEFAULT_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.enableLights(true);
        notificationChannel.enableVibration(true);
        notificationChannel.setLightColor(Color.GREEN);
        notificationChannel.setSound(Uri.parse(mNotificationSoundUri), null);
        // VISIBILITY_PRIVATE hides default-channel content on a secure lock screen, while the
        // alert channel below uses VISIBILITY_PUBLIC so alerts show in full.
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        getManager().createNotificationChannel(notificationChannel);

        NotificationChannel alertChannel = new NotificationChannel(Constants.ALERT_CHANNEL_ID,
                Constants.ALERT_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH);
        alertChannel.enableLights(true);
        alertChannel.enableVibration(true);
        alertChannel.setLightColor(Color.RED);
        // Unlike the default channel, the alert channel always uses the bundled danger-zone sound
        // and ignores the user's sound preference.
        alertChannel.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.danger_zone_enter_exit), null);
        alertChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        getManager().createNotificationChannel(alertChannel);
    }

    /**
     * Lazy lookup: the system service is fetched on the first call and reused afterwards.
     */
    public NotificationManager getManager() {
        if (mManager == null) {
            mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mManager;
    }

    /**
     * Builds the "update available" prompt with two actions. The dismiss action broadcasts to
     * OneTaskAlarmReceiver, and the download action opens the store page; tapping the body also
     * opens the store page.
     */
    public NotificationCompat.Builder getUpdateAppNotification() {
        Intent i;
        // The market-scheme URL is tried first; if building its intent throws
        // ActivityNotFoundException, the web store URL is used instead.
        try {
            i = SharedPrefsHelper.rateIntentForUrl(getApplicationContext(), "market://details");
        } catch (ActivityNotFoundException e) {
            i = SharedPrefsHelper.rateIntentForUrl(getApplicationContext(), "http://play.google.com/store/apps/details");
        }
        // FLAG_ONE_SHOT makes this PendingIntent usable once, and it is shared by both the
        // download action and the content tap.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, i,
                PendingIntent.FLAG_ONE_SHOT);

        // The cancel_update extra tells the receiver that the user dismissed the update prompt.
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching broadcast
        // PendingIntent.
        Intent openActivity = new Intent(getApplicationContext(), OneTaskAlarmReceiver.class);
        openActivity.putExtra("cancel_update", true);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, openActivity, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder nb = new NotificationCompat.Builder(getApplicationContext(), Constants.DEFAULT_CHANNEL_ID);
        nb.setSmallIcon(R.drawable.ic_stat_kc_notification)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setSound(Uri.parse(mNotificationSoundUri))
                .setContentTitle(getString(R.string.app_name))
                .setVibrate(mNotificationVibrate)
                .setContentText(getString(R.string.update_now_message))
                .addAction(R.drawable.ic_stat_close, getString(R.string.rate5stars_no), pendingIntent)
                .addAction(R.drawable.ic_stat_notification_system_update, getString(R.string.text_download),
                        contentIntent)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(getString(R.string.update_now_message))
                )
                .setGroup("group_key_kidcontrol")
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        return nb;
    }

    /**
     * Prompt to add zones: tapping it opens MainActivity with the openPlaces extra, and CLEAR_TOP
     * reuses an existing instance in the task.
     */
    public NotificationCompat.Builder getAddZonesNotification() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("openPlaces", true);
        // Request code 0 with FLAG_UPDATE_CURRENT means a pending tap intent already created for
        // MainActivity with code 0 gets this one's extras.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder nb = new NotificationCompat.Builder(this, Constants.DEFAULT_CHANNEL_ID);
        nb.setSmallIcon(R.drawable.ic_stat_kc_notification)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_placeholder))
                .setColor(ContextCompat.getColor(this, R.color.kc_green3))
                .setSound(Uri.parse(mNotificationSoundUri))
                .setLights(Color.GREEN, 1500, 1000)
                .setContentTitle(getString(R.string.app_name))
                .setVibrate(mNotificationVibrate)
                .setContentText(getString(R.string.scrn2_dscrptn))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(getString(R.string.scrn2_dscrptn))
                )
                .setGroup("group_key_kidcontrol")
                .setAutoCancel(true)
                .setContentIntent(pIntent);
        return nb;
    }

    /**
     * SOS alert on the high-importance channel. The caller's title and text go into a custom
     * layout on Jelly Bean and later, and into the standard title and text fields otherwise.
     */
    public NotificationCompat.Builder getSosNotification(String title, String text) {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Each builder uses its own request code (1 for SOS, 2 for danger zone, 3 for default, 4
        // for watch added). PendingIntent matching ignores extras, so distinct codes keep these
        // same-activity tap intents from being merged.
        PendingIntent intent = PendingIntent.getActivity(this, 1, notificationIntent, 0);

        NotificationCompat.Builder nb = new NotificationCompat.Builder(this, Constants.ALERT_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_kc_notification)
                .setTicker("KidControlSOS")
                .setAutoCancel(true)
                .setContentIntent(intent)
                .setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.sos_sound))
                .setVibrate(new long[]{100, 600, 100, 600, 100, 600, 100, 100, 100, 100, 100, 100})
                .setColor(ContextCompat.getColor(this, R.color.red_dark))
                .setLights(Color.RED, 1500, 1000);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            RemoteViews views = new RemoteViews(getPackageName(), R.layout.sos_notification);
            views.setImageViewResource(R.id.imagenotileft, R.drawable.ic_sos_icon);
            views.setTextViewText(R.id.title, title);
            views.setTextViewText(R.id.text, text);

            // With a custom content view, the title and text appear only inside the layout's
            // views.
            nb.setContent(views);
        } else {
            nb.setContentTitle(title).setContentText(text);
        }
        return nb;
    }

    /**
     * Danger-zone enter/exit alert on the alert channel with a fixed siren sound and a single
     * one-second vibration after a 100 ms delay.
     */
    public NotificationCompat.Builder getDangerZoneNotification(String title, String text) {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent intent = PendingIntent.getActivity(this, 2, notificationIntent, 0);

        NotificationCompat.Builder nb = new NotificationCompat.Builder(this, Constants.ALERT_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_kc_notification)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_siren))
                .setColor(ContextCompat.getColor(this, R.color.accent_red))
                .setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.danger_zone_enter_exit))
                .setVibrate(new long[]{100, 1000})
                .setLights(Color.RED, 1500, 1000)
                .setContentTitle(title)
                .setContentText(text)
                .setGroup("group_key_kidcontrol")
                .setGroupSummary(true)
                .setAutoCancel(true)
                .setContentIntent(intent);
        return nb;
    }

    /**
     * General-purpose notification on the default channel. The icon argument must be a drawable or
     * mipmap resource ID because it is decoded into the large icon bitmap.
     */
    public NotificationCompat.Builder getDefaultNotification(String title, String text, int icon) {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent intent = PendingIntent.getActivity(this, 3, notificationIntent, 0);

        NotificationCompat.Builder nb = new NotificationCompat.Builder(this, Constants.DEFAULT_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_kc_notification)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), icon))
                .setColor(ContextCompat.getColor(this, R.color.kc_green3))
                .setSound(Uri.parse(mNotificationSoundUri))
                .setVibrate(mNotificationVibrate)
                .setLights(Color.GREEN, 1500, 1000)
                .setContentTitle(title)
                .setContentText(text)
                .setGroup("group_key_kidcontrol")
                .setGroupSummary(true)
                .setAutoCancel(true)
                .setContentIntent(intent);
        return nb;
    }

    /**
     * The caller supplies the tap intent, and this method adds FLAG_ACTIVITY_CLEAR_TOP to that
     * same Intent object, so the caller's instance is changed.
     */
    public NotificationCompat.Builder getWatchAddedNotification(Intent notificationIntent, String title, String text) {
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Flags 0: if a PendingIntent with request code 4 and an equal intent already exists, it
        // is reused with its original extras rather than the new ones.
        PendingIntent intent = PendingIntent.getActivity(this, 4, notificationIntent, 0);

        NotificationCompat.Builder nb = new NotificationCompat.Builder(this, Constants.DEFAULT_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_kc_notification)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_kc_watch))
                .setColor(ContextCompat.getColor(this, R.color.kc_green3))
                .setSound(Uri.parse(mNotificationSoundUri))
                .setVibrate(mNotificationVibrate)
                .setLights(Color.GREEN, 1500, 1000)
                .setContentTitle(title)
                .setContentText(text)
                .setGroup("group_key_kidcontrol")
                .setGroupSummary(true)
                .setAutoCancel(true)
                .setContentIntent(intent);
        return nb;
    }
}
