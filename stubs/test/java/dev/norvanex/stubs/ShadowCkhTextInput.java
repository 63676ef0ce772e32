/*
 * Stand-in for the game's native library: CkhTextInput's native method (see NativeSide).
 */
package dev.norvanex.stubs;

import dev.norvanex.app.CkhTextInput;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CkhTextInput.class)
public class ShadowCkhTextInput {
    @Implementation
    protected static void nativeKeyboardTop(int top, int height) {
        NativeSide.received("nativeKeyboardTop " + top + " " + height);
    }
}
