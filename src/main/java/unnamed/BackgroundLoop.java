/*
 * The thread of background play: until it is quit, it makes one native pass every 50 ms. A pass
 * that returns non-zero is the game ending its background play, and the loop then ends the play
 * itself if it is still the current one.
 */
package unnamed;

import android.util.Log;

import dev.norvanex.app.CkhBackground;

public final class BackgroundLoop extends Thread {
    private final int deltaMillis;
    private volatile boolean quit;

    public BackgroundLoop(int deltaMillis) {
        super("ckh-background");
        this.deltaMillis = deltaMillis;
    }

    @Override
    public void run() {
        while (!quit) {
            if (CkhBackground.runFrame(deltaMillis) != 0) {
                boolean current;
                synchronized (CkhBackground.lock) {
                    current = CkhBackground.thread == this;
                    if (current) {
                        CkhBackground.thread = null;
                        CkhBackground.playing = false;
                    }
                }
                // a loop that was already replaced or quit leaves the locks and the service to
                // whoever took its place
                if (current) {
                    Log.i("ckh-bg", "the game ended the background play");
                    CkhBackground.stopBackground();
                }
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Ends the loop and, unless called on the loop itself, waits until it has ended. */
    public void quit(String reason) {
        quit = true;
        interrupt();
        Log.i("ckh-bg", "thread ends: " + reason);
        if (Thread.currentThread() != this) {
            try {
                join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
