/*
 * Stand-in for the game's native library, a host that is not part of this project. The shadows
 * beside it receive the project's native methods, and each call is logged under the tag "native"
 * with the thread it came on. Whoever plays the native side sets what nativeFrame and
 * nativeProgress answer; HostApplication resets that at the start of every run.
 */
package dev.norvanex.stubs;

import android.util.Log;

public final class NativeSide {
    public static final String TAG = "native";

    /** What nativeFrame returns: non-zero ends background play. */
    public static volatile int frame;
    /** What nativeProgress returns: {doneBytes, totalBytes}. */
    public static volatile long[] progress = {0, 0};

    static void received(String call) {
        Log.i(TAG, call + " on " + Thread.currentThread().getName());
    }

    static void reset() {
        frame = 0;
        progress = new long[] {0, 0};
    }
}
