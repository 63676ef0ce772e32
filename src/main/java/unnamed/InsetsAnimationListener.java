/*
 * Reports the soft keyboard to the native side on each step and at the end of its animation
 * (API 30 and later), so the game follows the keyboard as it slides.
 */
package unnamed;

import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;

import dev.norvanex.app.CkhTextInput;
import dev.norvanex.lib.NorvanexActivity;

import java.util.List;

public final class InsetsAnimationListener extends WindowInsetsAnimation.Callback {
    private final NorvanexActivity activity;
    private final View content;

    public InsetsAnimationListener(NorvanexActivity activity, View content) {
        super(DISPATCH_MODE_CONTINUE_ON_SUBTREE);
        this.activity = activity;
        this.content = content;
    }

    @Override
    public WindowInsets onProgress(WindowInsets insets, List<WindowInsetsAnimation> runningAnimations) {
        CkhTextInput.reportKeyboard(activity, content);
        return insets;
    }

    @Override
    public void onEnd(WindowInsetsAnimation animation) {
        CkhTextInput.reportKeyboard(activity, content);
    }
}
