/*
 * Starts or stops a service on the main thread: 0 ends background play's service, 1 starts the
 * game data download service and 2 ends it.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import dev.norvanex.app.CkhBackgroundService;
import dev.norvanex.app.CkhDownloadService;
import dev.norvanex.lib.NorvanexActivity;

/**
 * Kinds are handled only as 0, 1 and 2, and any other kind does nothing. Each task is built with
 * its kind alone and finds the running service through the static instance fields.
 */
public final class ServiceTask implements Runnable {
    private final int kind;

    public ServiceTask(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                // The flag is cleared whether or not a service exists; only a live instance is
                // told to stop.
                CkhBackgroundService.backgroundWanted = false;
                if (CkhBackgroundService.instance != null) {
                    CkhBackgroundService.instance.stopWithReason("background play ended");
                }
                break;
            case 1:
                // wanted is set before the start is tried and stays set even if the start below
                // throws.
                CkhDownloadService.wanted = true;
                try {
                    Context ctx = NorvanexActivity.getContext();
                    Intent intent = new Intent(ctx, CkhDownloadService.class);
                    // From API 26 a start must go through startForegroundService, which obliges
                    // the service to call startForeground soon after; older systems take the plain
                    // start.
                    if (Build.VERSION.SDK_INT >= 26) {
                        ServiceStartCompat.startForegroundService(ctx, intent);
                    } else {
                        ctx.startService(intent);
                    }
                } catch (RuntimeException e) {
                    Log.e("ckh-update", "download service: NOT started: " + e);
                }
                break;
            case 2:
                // As with kind 0, the flag is cleared first and only a live instance is stopped.
                CkhDownloadService.wanted = false;
                if (CkhDownloadService.instance != null) {
                    CkhDownloadService.instance.stopWork("the download ended");
                }
                break;
        }
    }
}
