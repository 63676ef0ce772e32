/*
 * Notification settings of API 31 and later, kept apart so older systems never load them.
 */
package unnamed;

import android.app.Notification;

public final class ForegroundBehaviorHelper {
    /** The notification of a foreground service is shown at once, not after the system's delay. */
    public static void applyForegroundBehavior(Notification.Builder builder) {
        builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
    }
}
