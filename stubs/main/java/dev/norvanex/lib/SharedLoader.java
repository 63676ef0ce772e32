/*
 * Stand-in for the Norvanex engine's loader of the shared native library, a host that is not part
 * of this project.
 */
package dev.norvanex.lib;

import android.util.Log;

public final class SharedLoader {
    /** Stands for loading the shared native library. */
    public static void load() {
        Log.i("norvanex", "shared native library loaded");
    }
}
