/*
 * Holds the shared state and helpers of background play: a BackgroundLoop thread running while the
 * activity is paused, the wake and wifi locks, and the notification parts used by
 * CkhBackgroundService. start replaces any running loop and sets playing when the activity is
 * hidden. pauseBackground, run from AppActivity.onPause, reads and clears that flag to decide
 * whether to start the service. thread, playing and activityVisible change only under lock, and
 * stop, stopBackground and stopFromNotification release the locks and post the service stop.
 * runFrame and userStop pass straight into native code.
 */
package dev.norvanex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import dev.norvanex.lib.NorvanexActivity;
import dev.norvanex.lib.NorvanexGLSurfaceView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import unnamed.BackgroundLoop;
import unnamed.GlEventTask;
import unnamed.ServiceStarter;
import unnamed.ServiceTask;
import unnamed.StopBackgroundTask;

// ckh: background play: a thread runs the game's passes while the activity is
// paused, kept alive by locks and a foreground service.
public final class CkhBackground {

    /**
     * Bound to the main Looper so start(), which may run on any thread, can start the service late
     * on the main thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The running loop or null; it is swapped out under lock and quit outside it.
     */
    public static BackgroundLoop thread;

    // ckh: the state below is read and changed under 'lock'. 'playing' marks that
    // the background thread runs while the activity is paused.
    public static final Object lock = new Object();
    public static boolean playing;

    // ckh: false between the start of onPause and the end of pauseBackground.
    public static boolean activityVisible = true;

    public static PowerManager.WakeLock wakeLock;
    public static WifiManager.WifiLock wifiLock;

    public static int runFrame(int deltaMillis) { return nativeFrame(deltaMillis); }

    public static void userStop(int blackFrames) { nativeUserStop(blackFrames); }

    // -----------------------------------------------------------------------
    // ckh: a partial wake lock keeps the CPU awake and a wifi lock keeps the
    // connection up while the screen is off.
    public static void acquireLocks(Context ctx) {
        try {
            // Each lock is created once and reused; without reference counting, repeated acquire
            // calls need a single release.
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ckh:background");
                wakeLock.setReferenceCounted(false);
            }
            wakeLock.acquire();
        } catch (RuntimeException e) {
            // A failing lock, such as a SecurityException for a missing permission, is only logged
            // so the wifi lock is still tried.
            Log.w("ckh-bg", "wake lock: " + e);
        }

        try {
            if (wifiLock == null) {
                WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "ckh:background");
                wifiLock.setReferenceCounted(false);
            }
            wifiLock.acquire();
        } catch (RuntimeException e) {
            Log.w("ckh-bg", "wifi lock: " + e);
        }
        Log.i("ckh-bg", "locks: wake " + (wakeLock != null && wakeLock.isHeld())
                + ", wifi " + (wifiLock != null && wifiLock.isHeld()));
    }

    // -----------------------------------------------------------------------
    /** A notification builder on the low importance channel of the background play. */
    public static Notification.Builder createNotificationBuilder(Context ctx) {
        // Channels exist from API 26; creating an existing channel id again updates it instead of
        // adding one, so this runs on every build.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            String name = getStringResource(ctx, "ckh_bg_channel", "Background play");
            NotificationChannel ch = new NotificationChannel(
                    "ckh_background", name, NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
            return new Notification.Builder(ctx, "ckh_background");
        }
        return new Notification.Builder(ctx);
    }

    public static void pauseBackground(AppActivity app, NorvanexGLSurfaceView surfaceView) {
        // The GL-thread task receives the latch; onPause waits at most 350 ms for it, so a busy
        // render thread can't hold the UI thread longer.
        CountDownLatch latch = new CountDownLatch(1);
        surfaceView.queueEvent(new GlEventTask(1, latch));
        boolean finished = false;
        try {
            finished = latch.await(350, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        boolean started;

        // Reading and clearing playing and resetting activityVisible in one locked block means a
        // later start() sees the activity as visible and starts the service itself.
        synchronized (lock) {
            started = playing;
            playing = false;
            activityVisible = true;
        }
        // Example: if start() ran during onPause, playing is true here and the service starts;
        // otherwise a timed-out wait is only logged.
        if (started) {
            CkhBackgroundService.startBackground(app.getApplicationContext());
        } else if (!finished) {
            Log.i("ckh-bg", "onPause: the render thread is busy, not waiting for it any longer");
        }
    }

    // ckh: touching the notification brings the game's task back.
    public static PendingIntent createContentIntent(Context ctx) {
        Intent intent = new Intent(ctx, AppActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // NEW_TASK is needed outside an activity; with the launcher action and category,
        // RESET_TASK_IF_NEEDED brings the existing game task to the front.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // FLAG_IMMUTABLE exists from API 23 and is required from API 31; UPDATE_CURRENT updates
        // any earlier matching PendingIntent.
        return PendingIntent.getActivity(ctx, 0, intent,
                (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0)
                        | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void releaseLocks() {
        boolean any = false;
        // Each release is guarded separately, so a failing wake lock release still lets the wifi
        // lock go.
        try {
            if (wakeLock != null && wakeLock.isHeld()) { wakeLock.release(); any = true; }
        } catch (RuntimeException e) {
            Log.w("ckh-bg", "wake lock: " + e);
        }

        try {
            if (wifiLock != null && wifiLock.isHeld()) { wifiLock.release(); any = true; }
        } catch (RuntimeException e) {
            Log.w("ckh-bg", "wifi lock: " + e);
        }
        if (any) {
            Log.i("ckh-bg", "locks released");
        }
    }

    public static void stopBackground() {
        // Released under lock so the release doesn't interleave with the acquisition in start().
        synchronized (lock) {
            releaseLocks();
        }
        // ServiceTask(0) runs on the main thread through the service's handler.
        CkhBackgroundService.mainHandler.post(new ServiceTask(0));
    }

    public static String getStringResource(Context ctx, String name, String def) {
        // getIdentifier returns 0 when the app has no string of that name, so each text falls back
        // to its default.
        int id = ctx.getResources().getIdentifier(name, "string", ctx.getPackageName());
        if (id != 0) {
            return ctx.getString(id);
        }
        return def;
    }

    public static void stopFromNotification() {
        final BackgroundLoop current;
        synchronized (lock) {
            // Only the reference is read under lock; the stop then runs on the GL thread through
            // StopBackgroundTask.
            current = thread;
        }
        Log.i("ckh-bg", "stop chosen in the notification");
        final NorvanexGLSurfaceView surfaceView = NorvanexGLSurfaceView.getInstance();
        // Without a loop or a surface nothing can be stopped on the GL thread, so the locks and
        // the service are stopped at once.
        if (current != null && surfaceView != null) {
            surfaceView.queueEvent(new StopBackgroundTask(current, 0));
            return;
        }
        stopBackground();
    }

    // -----------------------------------------------------------------------
    // ckh: starts the background thread; a running one is replaced.
    public static void start(int deltaMillis) {
        Context raw = NorvanexActivity.getContext();
        final Context ctx = raw != null ? raw.getApplicationContext() : null;
        // Without an activity context no loop or lock is started.
        if (ctx == null) {
            Log.w("ckh-bg", "start: no activity, nothing started");
            return;
        }
        final BackgroundLoop old;
        synchronized (lock) {
            // The old loop is quit outside the lock before the new one starts; only a loop that an
            // overlapping start made meanwhile is quit after it.
            old = thread; thread = null;
        }
        if (old != null) {
            old.quit("replaced");
        }

        final boolean visible;
        final BackgroundLoop raced;
        // visible and playing are set in the same locked block that pauseBackground uses. If
        // onPause is in progress, visible is false, playing becomes true and pauseBackground
        // starts the service; otherwise visible is true and the service is posted below.
        synchronized (lock) {
            acquireLocks(ctx);
            visible = activityVisible;
            playing = !visible;
            raced = thread;
            thread = new BackgroundLoop(deltaMillis);
            thread.start();
        }
        if (raced != null) {
            raced.quit("replaced");
        }
        Log.i("ckh-bg", "thread started (period " + deltaMillis + "): a pass every 50 ms");
        if (visible) {
            // ckh: pauseBackground has already run, so the service is started here.
            Log.i("ckh-bg", "the activity has left onPause already: the service is started late");
            mainHandler.post(new ServiceStarter(ctx, 0));
        }
    }

    /**
     * Clears the loop and playing under lock, quits the old loop outside it, then releases the
     * locks and posts the service stop.
     */
    public static void stop() {
        final BackgroundLoop old;
        synchronized (lock) {
            old = thread;
            thread = null;
            playing = false;
        }
        if (old != null) {
            old.quit("the application is on the screen again");
        }
        stopBackground();
    }

    private static native int nativeFrame(int deltaMillis);

    private static native void nativeUserStop(int blackFrames);
}
