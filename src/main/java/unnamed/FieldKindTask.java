/*
 * Gives the engine's edit box the input type of a field kind; run on the UI thread. The kind is
 * kept in CkhTextInput.lastKind, so PasswordTask can give it back after masking.
 */
package unnamed;

import android.text.InputType;

import dev.norvanex.app.CkhTextInput;
import dev.norvanex.lib.NorvanexActivity;

public final class FieldKindTask implements Runnable {
    private final NorvanexActivity activity;
    private final int kind;

    public FieldKindTask(NorvanexActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    /** 0 plain text, 1 e-mail address, 2 number, 3 phone number, 4 URL; any other plain text. */
    public static int inputType(int kind) {
        switch (kind) {
            case 1:
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            case 2:
                return InputType.TYPE_CLASS_NUMBER;
            case 3:
                return InputType.TYPE_CLASS_PHONE;
            case 4:
                return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
            default:
                return InputType.TYPE_CLASS_TEXT;
        }
    }

    @Override
    public void run() {
        CkhTextInput.lastKind = kind;
        activity.getGLSurfaceView().getEditBox().setInputType(inputType(kind));
    }
}
