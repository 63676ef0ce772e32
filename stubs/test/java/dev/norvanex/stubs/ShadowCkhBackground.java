/*
 * Stand-in for the game's native library: CkhBackground's native methods (see NativeSide).
 */
package dev.norvanex.stubs;

import dev.norvanex.app.CkhBackground;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CkhBackground.class)
public class ShadowCkhBackground {
    @Implementation
    protected static int nativeFrame(int deltaMillis) {
        NativeSide.received("nativeFrame " + deltaMillis);
        return NativeSide.frame;
    }

    @Implementation
    protected static void nativeUserStop(int blackFrames) {
        NativeSide.received("nativeUserStop " + blackFrames);
    }
}
