/*
 * Runtime permission calls of API 23 and later, kept apart so older systems never load them.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;

public final class PermissionCompat {
    /** The request code of the permission requests made here. */
    private static final int REQUEST_CODE = 4410;

    /** PERMISSION_GRANTED or PERMISSION_DENIED for posting notifications (API 33). */
    public static int checkNotificationPermission(Activity activity) {
        return activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS);
    }

    public static void requestPermissions(Activity activity, String[] permissions) {
        activity.requestPermissions(permissions, REQUEST_CODE);
    }
}
