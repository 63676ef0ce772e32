/*
 * The small tasks handed to another thread, told apart by kind: 0 sends the text of an
 * ACTION_MULTIPLE key event to the native side, 1 counts down the latch that onPause waits on, and
 * 3, run on the UI thread, hides the soft keyboard of the activity's GL view.
 */
package unnamed;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import dev.norvanex.app.AppActivity;
import dev.norvanex.lib.NorvanexActivity;

import java.util.concurrent.CountDownLatch;

public final class GlEventTask implements Runnable {
    private final int kind;
    private final Object arg;

    public GlEventTask(int kind, Object arg) {
        this.kind = kind;
        this.arg = arg;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                AppActivity.sendText((String) arg);
                break;
            case 1:
                // the GL thread has reached this task, so it has taken what was queued before it
                ((CountDownLatch) arg).countDown();
                break;
            case 3:
                NorvanexActivity activity = (NorvanexActivity) arg;
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(activity.getGLSurfaceView().getWindowToken(), 0);
                break;
        }
    }
}
