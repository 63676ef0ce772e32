/*
 * Window layout settings of API 28 and later, kept apart so older systems never load them.
 */
package unnamed;

import android.view.WindowManager;

public final class WindowLayoutHelper {
    /** Lets the game draw into the display cutout along the short edges of the screen. */
    public static void applyDisplayCutoutMode(WindowManager.LayoutParams lp) {
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
