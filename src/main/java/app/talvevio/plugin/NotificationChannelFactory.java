/*
 * Wraps the NotificationChannel constructor, passing id, name and importance unchanged; needs API
 * 26.
 */
package app.talvevio.plugin;

import android.app.NotificationChannel;

public final class NotificationChannelFactory {
    public static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
