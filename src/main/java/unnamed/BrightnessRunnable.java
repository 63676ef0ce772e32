/*
 * Sets the screen brightness of the activity's window; run on the UI thread, since only that
 * thread may change the window.
 */
package unnamed;

import android.app.Activity;
import android.view.WindowManager;

public final class BrightnessRunnable implements Runnable {
    private final Activity activity;
    private final float brightness;

    public BrightnessRunnable(Activity activity, float brightness) {
        this.activity = activity;
        this.brightness = brightness;
    }

    @Override
    public void run() {
        // the attributes take effect only when they are written back
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.screenBrightness = brightness;
        activity.getWindow().setAttributes(lp);
    }
}
