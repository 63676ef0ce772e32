/*
 * stopForeground with flags (API 24 and later), kept apart so older systems never load it.
 */
package unnamed;

import android.app.Service;

public final class ForegroundStopCompat {
    /** Leaves the foreground and removes the notification; for CkhBackgroundService. */
    public static void removeForeground(Service service) {
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
    }

    /** The same, for CkhDownloadService. */
    public static void stop(Service service) {
        removeForeground(service);
    }
}
