/*
 * Builds the notification channel that the caller then registers with the notification manager.
 */
package compat;

import android.app.NotificationChannel;

public abstract class NotificationChannels {
    public static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
