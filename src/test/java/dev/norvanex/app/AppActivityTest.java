/*
 * Launches AppActivity through create, start and resume and checks what reaches the native side
 * and on which thread. It covers the startup keyboard report, the edit box, the cutout mode and
 * the notification permission request. It also covers key events, text and memory pressure queued
 * to the GL thread, and brightness set on the window through the main looper.
 */
package dev.norvanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentCallbacks2;
import android.view.KeyEvent;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;

public class AppActivityTest extends AppTestBase {
    @Test
    public void startMakesTheEngineAndWatchesTheKeyboard() {
        AppActivity app = launch().get();

        assertNotNull(app.getGLSurfaceView());
        assertNotNull(app.getGLSurfaceView().getEditBox());
        assertTrue(logs("norvanex").contains("embedded native library loaded"));
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                app.getWindow().getAttributes().layoutInDisplayCutoutMode);
        // In a fresh test, notifications are not granted, so the launch asks for that one
        // permission.
        ShadowActivity.PermissionsRequest asked = shadowOf(app).getLastRequestedPermission();
        assertEquals(Collections.singletonList(Manifest.permission.POST_NOTIFICATIONS),
                Arrays.asList(asked.requestedPermissions));
        // The first native call is the keyboard report made on the main thread at startup, with a
        // top of -1 and the GL view's height.
        int height = app.getGLSurfaceView().getHeight();
        assertEquals(Collections.singletonList("nativeKeyboardTop -1 " + height + " on SDK 35 Main Thread"),
                nativeCalls());
    }

    @Test
    public void grantedNotificationsAreNotAskedFor() {
        // Granting before launch makes the check return PERMISSION_GRANTED, so no request is made.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.POST_NOTIFICATIONS);
        AppActivity app = launch().get();
        assertNull(shadowOf(app).getLastRequestedPermission());
    }

    @Test
    public void keysReachNativeOnTheGlThread() throws Exception {
        AppActivity app = launch().get();

        // dispatchKeyEvent returns true for keys it queues, and they reach the native side only
        // once drainGl has let the GL thread run.
        assertTrue(app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertTrue(app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        // This constructor makes an ACTION_MULTIPLE event carrying a string, which arrives as one
        // text call, not as key calls.
        assertTrue(app.dispatchKeyEvent(new KeyEvent(0, "héllo", 0, 0)));
        drainGl();

        // subList skips the startup keyboard report. KEYCODE_A is 29 and its character is 97, 'a';
        // the up event carries 0.
        assertEquals(Arrays.asList("nativeCkhKey 29 true 97 on GLThread",
                "nativeCkhKey 29 false 0 on GLThread", "nativeCkhText héllo on GLThread"),
                nativeCalls().subList(1, 4));
    }

    @Test
    public void shortcutsCarryNoCharacterAndSystemKeysStayWithTheSystem() throws Exception {
        AppActivity app = launch().get();

        // With Ctrl or Alt held, the key still reaches the native side but with character 0, so a
        // shortcut types nothing.
        app.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0,
                KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON));
        app.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0,
                KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON));
        // Volume presses are not forwarded at all, so only the two shortcut presses follow the
        // startup report.
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        drainGl();

        assertEquals(Arrays.asList("nativeCkhKey 29 true 0 on GLThread",
                "nativeCkhKey 29 true 0 on GLThread"), nativeCalls().subList(1, nativeCalls().size()));
    }

    @Test
    public void brightnessIsSetOnTheWindow() {
        AppActivity app = launch().get();

        // The brightness reaches the window only after the main looper has run what was posted to
        // it.
        AppActivity.ckhSetBrightness(0.25f);
        ShadowLooper.idleMainLooper();

        assertEquals(0.25f, app.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void memoryPressureReachesNativeOnTheGlThread() throws Exception {
        AppActivity app = launch().get();

        // TRIM_MEMORY_RUNNING_LOW is 10, the level the native side is expected to receive.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        drainGl();

        assertTrue(nativeCalls().contains("nativeCkhTrimMemory 10 on GLThread"));
    }
}
