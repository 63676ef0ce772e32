/*
 * Hands one key event, down or up with the character it produces, to the native side; queued by
 * AppActivity.dispatchKeyEvent to run on the GL thread.
 */
package unnamed;

import dev.norvanex.app.AppActivity;

public final class KeyEventTask implements Runnable {
    private final int keyCode;
    private final boolean down;
    private final int unicodeChar;

    public KeyEventTask(int keyCode, boolean down, int unicodeChar) {
        this.keyCode = keyCode;
        this.down = down;
        this.unicodeChar = unicodeChar;
    }

    @Override
    public void run() {
        AppActivity.nativeCkhKey(keyCode, down, unicodeChar);
    }
}
