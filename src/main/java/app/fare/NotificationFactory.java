/*
 * Creates a platform notification builder for the given context and channel id, with nothing else
 * set.
 */
package app.fare;

import android.app.Notification;
import android.content.Context;

public abstract class NotificationFactory {
    public static Notification.Builder newBuilder(Context context, String channel) {
        return new Notification.Builder(context, channel);
    }
}
