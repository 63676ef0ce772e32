/*
 * The download service's name for ForegroundBehaviorHelper.
 */
package unnamed;

import android.app.Notification;

public final class NotificationApi31 {
    public static void apply(Notification.Builder builder) {
        ForegroundBehaviorHelper.applyForegroundBehavior(builder);
    }
}
