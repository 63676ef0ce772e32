/*
 * Hands a memory pressure level to the native side; queued by AppActivity.onTrimMemory to run on
 * the GL thread.
 */
package unnamed;

import dev.norvanex.app.AppActivity;

public final class TrimMemoryEvent implements Runnable {
    private final int level;

    public TrimMemoryEvent(int level) {
        this.level = level;
    }

    @Override
    public void run() {
        AppActivity.trimMemory(level);
    }
}
