/*
 * Masks the engine's edit box for a password, or gives it back the input type of the last field
 * kind; run on the UI thread.
 */
package unnamed;

import android.text.InputType;

import dev.norvanex.app.CkhTextInput;
import dev.norvanex.lib.NorvanexActivity;

public final class PasswordTask implements Runnable {
    private final NorvanexActivity activity;
    private final boolean isPassword;

    public PasswordTask(NorvanexActivity activity, boolean isPassword) {
        this.activity = activity;
        this.isPassword = isPassword;
    }

    @Override
    public void run() {
        activity.getGLSurfaceView().getEditBox().setInputType(isPassword
                ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : FieldKindTask.inputType(CkhTextInput.lastKind));
    }
}
