/*
 * Starts a service from the main thread; kinds are numbered as ServiceTask's: 0 is background play.
 */
package unnamed;

import android.content.Context;

import dev.norvanex.app.CkhBackgroundService;

public final class ServiceStarter implements Runnable {
    private final Context context;
    private final int kind;

    public ServiceStarter(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            CkhBackgroundService.startBackground(context);
        }
    }
}
