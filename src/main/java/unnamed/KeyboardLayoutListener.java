/*
 * Reports the soft keyboard to the native side after each layout pass of the window.
 */
package unnamed;

import android.view.View;
import android.view.ViewTreeObserver;

import dev.norvanex.app.CkhTextInput;
import dev.norvanex.lib.NorvanexActivity;

public final class KeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final NorvanexActivity activity;
    private final View content;

    public KeyboardLayoutListener(NorvanexActivity activity, View content) {
        this.activity = activity;
        this.content = content;
    }

    @Override
    public void onGlobalLayout() {
        CkhTextInput.reportKeyboard(activity, content);
    }
}
