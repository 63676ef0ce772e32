/*
 * Stand-in for the game's native library: CkhDownloadService's native method (see NativeSide).
 */
package dev.norvanex.stubs;

import dev.norvanex.app.CkhDownloadService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

@Implements(CkhDownloadService.class)
public class ShadowCkhDownloadService extends ShadowService {
    @Implementation
    protected static long[] nativeProgress() {
        long[] progress = NativeSide.progress;
        NativeSide.received("nativeProgress " + progress[0] + " " + progress[1]);
        return progress.clone();
    }
}
