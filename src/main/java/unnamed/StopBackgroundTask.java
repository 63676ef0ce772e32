/*
 * Ends background play on the user's word (the notification's Stop action); run on the GL thread,
 * so the native side hears of it on its render thread.
 */
package unnamed;

import dev.norvanex.app.CkhBackground;

public final class StopBackgroundTask implements Runnable {
    private final BackgroundLoop loop;
    private final int blackFrames;

    public StopBackgroundTask(BackgroundLoop loop, int blackFrames) {
        this.loop = loop;
        this.blackFrames = blackFrames;
    }

    @Override
    public void run() {
        synchronized (CkhBackground.lock) {
            if (CkhBackground.thread == loop) {
                CkhBackground.thread = null;
                CkhBackground.playing = false;
            }
        }
        // quit waits for the loop, whose last pass may take the lock, so it runs outside it
        loop.quit("stop chosen by the user");
        CkhBackground.userStop(blackFrames);
        CkhBackground.stopBackground();
    }
}
