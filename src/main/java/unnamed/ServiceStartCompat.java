/*
 * Service starts of API 26 and later, kept apart so older systems never load them.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

public final class ServiceStartCompat {
    /** The service must call startForeground soon after this start. */
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
