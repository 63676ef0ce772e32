/*
 * startForeground with a service type (API 29 and later; required from API 34), kept apart so
 * older systems never load it. Both services are of the dataSync type the manifest declares.
 */
package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

import dev.norvanex.app.CkhBackgroundService;
import dev.norvanex.app.CkhDownloadService;

public final class ForegroundStartCompat {
    /** For CkhBackgroundService, under its NOTIFICATION_ID. */
    public static void startForeground(Service service, Notification notification) {
        service.startForeground(CkhBackgroundService.NOTIFICATION_ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }

    /** For CkhDownloadService, under its NOTE_ID. */
    public static void start(Service service, Notification notification) {
        service.startForeground(CkhDownloadService.NOTE_ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }
}
