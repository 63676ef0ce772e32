/*
 * Hosts the Norvanex engine and adds keyboard forwarding, a downloadable native library and
 * background play. Before the engine loads native code, onLoadNativeLibraries chooses between a
 * downloaded library recorded in preferences and the embedded one. It counts crashes with a
 * persisted "running" flag and failure count, which onResume and onPause keep current. Key events
 * and memory pressure are queued to the GL thread so the native side receives them on its render
 * thread. onCreate, onPause and onDestroy change the shared CkhBackground state under
 * CkhBackground.lock: background play can begin when the activity pauses and always ends when it
 * is destroyed.
 */
package dev.norvanex.app;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.WindowManager;

import dev.norvanex.lib.NorvanexActivity;
import dev.norvanex.lib.SharedLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

import unnamed.BackgroundLoop;
import unnamed.BrightnessRunnable;
import unnamed.GlEventTask;
import unnamed.KeyEventTask;
import unnamed.PermissionCompat;
import unnamed.TrimMemoryEvent;
import unnamed.WindowLayoutHelper;

public class AppActivity extends NorvanexActivity {
    static {
        // Load the shared native library
        SharedLoader.load();
    }

    // For jni callback
    public static AppActivity instance;

    // ckh: interface exposed to the native side
    private static native void nativeCkhText(String text);
    /**
     * Calls straight into native code on the calling thread, unlike key events, which are queued
     * to the GL thread.
     */
    public static void sendText(String text) { nativeCkhText(text); }

    // ckh: physical key events, forwarded to the native side on the GL thread.
    public static native void nativeCkhKey(int keyCode, boolean down, int unicodeChar);

    // ckh: interface exposed to the native side
    private static native void nativeCkhTrimMemory(int level);

    /**
     * Forwards the level on the calling thread; onTrimMemory instead queues a TrimMemoryEvent to
     * the GL thread.
     */
    public static void trimMemory(int level) { nativeCkhTrimMemory(level); }

    // ckh ----------------------------------------------------------------------

    // ckh: the screen brightness is changed on the UI thread.
    public static void ckhSetBrightness(final float brightness) {
        // instance is set only in onCreate, so a call that comes before any activity exists is
        // dropped instead of failing.
        if (instance == null) {
            return;
        }
        // BrightnessRunnable gets the activity and the value and runs on the UI thread, so callers
        // such as the native side may call from any thread.
        instance.runOnUiThread(new BrightnessRunnable(instance, brightness));
    }

    // ckh: keys the system handles itself (home, menu, volume, power, app switch)
    // keep the default handling. The others go to the engine on the GL thread, in
    // the order they arrive in: key down and up with the character they produce,
    // and the text of ACTION_MULTIPLE events with no key code.
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
            case KeyEvent.KEYCODE_APP_SWITCH:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_POWER:
                return super.dispatchKeyEvent(event);
        }

        int eventAction = event.getAction();
        switch (eventAction) {
            case KeyEvent.ACTION_DOWN:
            case KeyEvent.ACTION_UP:
                // Down and up go through the same GL-thread task, so the engine sees them in
                // arrival order; ACTION_UP is sent as not pressed.
                final boolean isPressed = eventAction == KeyEvent.ACTION_DOWN;
                final boolean ctrl = event.isCtrlPressed();
                final boolean alt = event.isAltPressed();
                int unicodeChar = 0;
                // A character is attached only to presses without Ctrl or Alt, so a shortcut such
                // as Ctrl+C doesn't also type "c"; key-ups always carry 0.
                if (isPressed && !ctrl && !alt) {
                    int c = event.getUnicodeChar();
                    // dead keys (combining accents) carry no character of their own
                    if (c >= 0 && (c & KeyCharacterMap.COMBINING_ACCENT) == 0) {
                        unicodeChar = c;
                    }
                }
                runOnGLThread(new KeyEventTask(keyCode, isPressed, unicodeChar));
                // Returning true consumes the event, so keys not listed above, Back included,
                // never reach the default handling.
                return true;
            case KeyEvent.ACTION_MULTIPLE:
                // ACTION_MULTIPLE with KEYCODE_UNKNOWN carries a whole string in getCharacters and
                // is sent as text with type 0; a repeated real key falls through to the default
                // handling.
                if (keyCode == KeyEvent.KEYCODE_UNKNOWN && event.getCharacters() != null) {
                    runOnGLThread(new GlEventTask(0, event.getCharacters()));
                    return true;
                } // else fall through.
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState){
        // Call this before any call to onCreate.
        super.setEnableVirtualButton(false);

        super.onCreate(savedInstanceState);

        // Set before the task-root check, so even a second copy that returns early becomes the
        // instance used by ckhSetBrightness.
        instance = this;

        // ckh: a second copy of the activity on top of an existing task does
        // nothing more.
        if (!isTaskRoot()) {
            return;
        }

        // Cutout modes exist from API 28; the attributes are read, changed by the helper, then
        // written back because only setAttributes applies them.
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            WindowLayoutHelper.applyDisplayCutoutMode(lp);
            getWindow().setAttributes(lp);
        }

        // ckh: loads CkhBackground (and its handler) on the main thread. On API 33
        // and later the notification of the background play needs the permission.
        Handler mainHandler = CkhBackground.mainHandler;
        if (Build.VERSION.SDK_INT >= 33) {
            // A failure of the check or the request is only logged, so onCreate still reaches
            // watchKeyboard.
            try {
                if (PermissionCompat.checkNotificationPermission(this) != PackageManager.PERMISSION_GRANTED) {
                    PermissionCompat.requestPermissions(this,
                            new String[]{Manifest.permission.POST_NOTIFICATIONS});
                }
            } catch (RuntimeException e) {
                Log.w("ckh-bg", "notification permission: " + e);
            }
        }

        CkhTextInput.watchKeyboard(this);
    }

    @Override
    public final void onDestroy() {
        // Cleanup runs only when the activity has a GL surface view.
        if (getGLSurfaceView() != null) {
            // ckh: the background play cannot outlive the activity.
            final BackgroundLoop old;
            // The loop is taken and cleared under the lock, and quit runs outside it, so the lock
            // is not held while the old loop ends.
            synchronized (CkhBackground.lock) {
                old = CkhBackground.thread;
                CkhBackground.thread = null;
                CkhBackground.playing = false;
            }
            if (old != null) {
                Log.i("ckh-bg", "the activity is destroyed: background play ends");
                old.quit("the activity is destroyed");
            }
            // Releases the wake and wifi locks and posts the service stop to the service's main
            // handler.
            CkhBackground.stopBackground();
        }
        super.onDestroy();
    }

    @Override
    public final void onLoadNativeLibraries() {
        // overrideContext is set before any other CkhUpdate call on this path.
        Context ctx = getApplicationContext();
        CkhUpdate.overrideContext = ctx;
        SharedPreferences prefs = CkhUpdate.preferences(ctx);
        // The absolute path of the downloaded library, or empty when none is recorded.
        String pending = prefs.getString("path", "");

        // ckh: only the library of the last download is kept.
        File dir = new File(ctx.getFilesDir(), "ckhnative");
        // Every file in ckhnative except the pending path is deleted, all of them when nothing is
        // pending; listFiles returns null when the directory doesn't exist.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (!f.getAbsolutePath().equals(pending)) {
                    f.delete();
                }
            }
        }

        if (pending.isEmpty()) {
            super.onLoadNativeLibraries();
            return;
        }

        // The switch is an optional boolean resource looked up by name; getIdentifier returns 0
        // when the app doesn't define it, which counts as off.
        int res = ctx.getResources().getIdentifier(
                "ckh_native_update", "bool", ctx.getPackageName());
        boolean enabled = res != 0 && ctx.getResources().getBoolean(res);
        if (!enabled) {
            CkhUpdate.dropNative(ctx, "off", false);
            super.onLoadNativeLibraries();
            return;
        }

        File dl = new File(pending);
        int fails = prefs.getInt("fails", 0);
        // tries adds one to the recorded failures when the last session left "running" set,
        // meaning it ended without onPause clearing it. Example: fails 1 and running true give
        // tries 2.
        int tries = fails + (prefs.getBoolean("running", false) ? 1 : 0);

        // ckh: a downloaded library is kept only for the APK it was recorded with:
        // after an update of the APK it is dropped.
        long apkTime = 0;
        // If the package time can't be read, apkTime stays 0 and only a stored apk_time of 0 (or
        // none) matches.
        try {
            PackageManager pm = ctx.getPackageManager();
            apkTime = pm.getPackageInfo(ctx.getPackageName(), 0).lastUpdateTime;
        } catch (Exception ignored) { /* the time stays 0 */ }
        if (prefs.getLong("apk_time", 0L) != apkTime) {
            CkhUpdate.dropNative(ctx, "apk", false);
            super.onLoadNativeLibraries();
            return;
        }

        // ckh: the downloaded library must be made for this version (1) of the
        // Java interface.
        if (prefs.getInt("java_api", -1) != CkhUpdate.JAVA_API) {
            CkhUpdate.dropNative(ctx, "api", false);
            super.onLoadNativeLibraries();
            return;
        }

        // ckh: a missing file, or a library not yet confirmed that already failed
        // twice, falls back to the embedded library.
        if (!dl.isFile()) {
            CkhUpdate.dropNative(ctx, "missing", false);
        } else if (!prefs.getBoolean("confirmed", false) && tries >= 2) {
            CkhUpdate.dropNative(ctx, "crash", true);
        } else {
            // ckh: the integrity of the file is verified by its SHA-256.
            String sha = "";
            // The file is hashed in 64 KiB chunks; any read or digest error leaves sha empty.
            try (InputStream in = new FileInputStream(dl)) {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) { md.update(buf, 0, n); }
                StringBuilder hex = new StringBuilder();
                // Each byte becomes two lowercase hex digits, so a SHA-256 gives 64 characters,
                // the form compared with the stored sha256.
                for (byte b : md.digest()) { hex.append(String.format("%02x", b)); }
                sha = hex.toString();
            } catch (Exception ignored) { /* the hash stays "" */ }

            if (!sha.equals(prefs.getString("sha256", ""))) {
                CkhUpdate.dropNative(ctx, "hash", false);
            } else {
                // ckh: committed before the load: if the library makes the app
                // crash, "running" is still set at the next start.
                prefs.edit()
                        .putInt("fails", tries)
                        .putBoolean("running", true)
                        .commit();
                try {
                    // System.load needs an absolute path; on success the return skips the
                    // superclass loader, so the embedded library is not loaded as well.
                    System.load(pending);
                    CkhUpdate.downloaded = true;
                    Log.i("ckh-update", "running the downloaded native library "
                            + pending + " (version " + prefs.getInt("version", 0)
                            + ", failures so far " + tries + ")");
                    return;
                } catch (Throwable t) {
                    Log.e("ckh-update", "cannot load " + pending, t);
                    CkhUpdate.dropNative(ctx, "load", true);
                }
            }
        }

        // Reached after every drop or failed load: the embedded library is the fallback.
        super.onLoadNativeLibraries();
    }

    // ckh -------------------------------------------------------------------------

    @Override
    public final void onResume() {
        super.onResume();

        // onPause cleared the flag, so it is set again while the downloaded library runs in the
        // foreground; apply suffices since no load follows.
        if (CkhUpdate.downloaded) {
            CkhUpdate.preferences(this).edit()
                    .putBoolean("running", true).apply();
        }
    }

    @Override
    public final void onPause() {
        if (CkhUpdate.downloaded) {
            // commit writes the cleared flag synchronously, so a process killed while paused is
            // not counted as a crash at the next start.
            getSharedPreferences("ckh_native", Context.MODE_PRIVATE).edit()
                    .putBoolean("running", false).commit();
        }

        // Cleared before super.onPause: a start() during this window sees the activity as hidden
        // and sets playing, which pauseBackground then reads.
        synchronized (CkhBackground.lock) {
            CkhBackground.activityVisible = false;
            CkhBackground.playing = false;
        }

        super.onPause();

        // pauseBackground waits briefly for the GL thread, then decides whether to start the
        // foreground service.
        if (getGLSurfaceView() != null) {
            CkhBackground.pauseBackground(this, getGLSurfaceView());
        }
    }

    @Override
    public final void onTrimMemory(int level) {
        // ckh: the memory pressure level is handed to the native side on the GL thread.
        super.onTrimMemory(level);
        // queueEvent runs the event on the GL thread; without a surface the level is not
        // forwarded.
        if (getGLSurfaceView() != null) {
            getGLSurfaceView().queueEvent(new TrimMemoryEvent(level));
        }
    }
}
