/*
 * Stand-in for the game's native library: AppActivity's native methods (see NativeSide).
 */
package dev.norvanex.stubs;

import dev.norvanex.app.AppActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Each method only logs its name and arguments through NativeSide; nothing reaches a native
 * library.
 */
@Implements(AppActivity.class)
public class ShadowAppActivity extends ShadowActivity {
    @Implementation
    protected static void nativeCkhText(String text) {
        NativeSide.received("nativeCkhText " + text);
    }

    @Implementation
    protected static void nativeCkhKey(int keyCode, boolean down, int unicodeChar) {
        NativeSide.received("nativeCkhKey " + keyCode + " " + down + " " + unicodeChar);
    }

    @Implementation
    protected static void nativeCkhTrimMemory(int level) {
        NativeSide.received("nativeCkhTrimMemory " + level);
    }
}
