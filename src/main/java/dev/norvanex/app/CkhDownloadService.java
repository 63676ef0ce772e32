/*
 * Runs the game data download as a foreground service whose notification shows progress. Callers
 * post begin or end to the main thread. onStartCommand puts the service in the foreground, then
 * either stops at once when wanted is false or the intent is null, or takes wake and Wi-Fi locks
 * and starts one DownloadThread given this service. stopWork, onTimeout and onDestroy undo this,
 * and the static instance points at the live service between onCreate and onDestroy.
 */
package dev.norvanex.app;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import unnamed.DownloadThread;
import unnamed.ForegroundStartCompat;
import unnamed.ForegroundStopCompat;
import unnamed.NotificationApi31;
import unnamed.ServiceTask;

/**
 * Foreground service with a progress notification for the game data download;
 * the download state itself comes from native code.
 */
public class CkhDownloadService extends Service {
    /**
     * Notification id passed to startForeground.
     */
    public static final int NOTE_ID = 4410115;

    /**
     * Handler on the main looper; begin and end post through it, so their tasks run on the main
     * thread whatever thread calls them.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static CkhDownloadService instance;			// the running service, or null
    /**
     * Checked on every start; onTimeout clears it, so a later start stops instead of downloading.
     */
    public static boolean wanted;						// the download is wanted

    public DownloadThread worker;						// the download thread, or null
    public PowerManager.WakeLock wakeLock;
    public WifiManager.WifiLock wifiLock;
    public boolean foreground;
    /**
     * Volatile because it is written on the main thread while the download thread runs.
     */
    public volatile boolean stopping;

    /*
     * Native bridge.
     */

    private static native long[] nativeProgress();

    /** The download state as reported by native code. */
    public static long[] progress() {
        return nativeProgress();
    }

    /** Posted to the main thread. */
    public static void begin() {
        // Posts a ServiceTask built with 1; end posts one built with 2.
        mainHandler.post(new ServiceTask(1));
    }

    /** Posted to the main thread. */
    public static void end() {
        mainHandler.post(new ServiceTask(2));
    }

    /*
     * Service.
     */

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Called before any check, so every start, including those that stop right away, first
        // shows the notification with an indeterminate bar (percent -1).
        showProgress(-1, CkhBackground.getStringResource(this,
                "ckh_dl_title", "Downloading game data"));
        if (intent == null || !wanted) {
            stopWork(intent == null ? "restarted without the game" : "not wanted any more");
            // START_NOT_STICKY: the system does not recreate the service after killing it.
            return START_NOT_STICKY;
        }

        // Keep the CPU awake while downloading.
        try {
            if (wakeLock == null) {
                PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ckh:download");
                // Not reference counted, so acquiring again on a repeated start needs no matching
                // release, and a single release in releaseLocks frees it.
                wakeLock.setReferenceCounted(false);
            }
            wakeLock.acquire();
        } catch (RuntimeException e) {
            // A lock failure is only logged; the download goes on without that lock.
            Log.w("ckh-update", "download service: wake lock: " + e);
        }

        // Keep Wi-Fi up while downloading.
        try {
            if (wifiLock == null) {
                WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(
                        Context.WIFI_SERVICE);
                wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "ckh:download");
                wifiLock.setReferenceCounted(false);
            }
            wifiLock.acquire();
        } catch (RuntimeException e) {
            Log.w("ckh-update", "download service: wifi lock: " + e);
        }

        // A repeated start while a thread exists keeps that thread; stopping is reset first
        // because stopWork or onDestroy may have left it true.
        if (worker == null) {
            stopping = false;
            worker = new DownloadThread(this);
            worker.start();
        }

        return START_NOT_STICKY;
    }

    @Override
    public final void onDestroy() {
        stopping = true;
        releaseLocks();
        // Clears the static only if no newer instance has replaced it.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public final void onTimeout(int startId, int fgServiceType) {
        Log.w("ckh-update", "download service: time limit of the system for type "
                + fgServiceType);
        // wanted is cleared before stopWork so that later starts also stop.
        wanted = false;
        stopWork("time limit of the system");
    }

    /*
     * Work.
     */

    public final void releaseLocks() {
        // isHeld guards each release, and the two locks sit in separate try blocks, so a failure
        // with one still frees the other.
        try {
            if (wakeLock != null && wakeLock.isHeld())
                wakeLock.release();
        } catch (RuntimeException e) {
            Log.w("ckh-update", "download service: wake lock: " + e);
        }
        try {
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        } catch (RuntimeException e) {
            Log.w("ckh-update", "download service: wifi lock: " + e);
        }
    }

    /**
     * Stops the download thread, releases the locks and leaves the foreground.
     */
    public final void stopWork(String why) {
        stopping = true;
        if (worker != null) {
            worker.interrupt();
            // The thread is interrupted and dropped, so the next start builds a new one.
            worker = null;
        }
        releaseLocks();
        // Leaves the foreground only if showProgress got there, then clears the flag so a second
        // stopWork skips this.
        if (foreground) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ForegroundStopCompat.stop(this);
            } else {
                stopForeground(true);
            }
            foreground = false;
        }
        stopSelf();
        Log.i("ckh-update", "download service: stopped (" + why + ")");
    }

    public final void showProgress(int percent, String text) {
        try {
            // A negative percent gives an indeterminate bar at 0: -1 yields setProgress(100, 0,
            // true), while 42 yields setProgress(100, 42, false); setOnlyAlertOnce keeps repeated
            // updates silent.
            Notification.Builder note = CkhBackground.createNotificationBuilder(this)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentTitle(CkhBackground.getStringResource(this,
                            "ckh_dl_title", "Downloading game data"))
                    .setContentText(text)
                    .setContentIntent(CkhBackground.createContentIntent(this))
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setProgress(100, percent < 0 ? 0 : percent, percent < 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                NotificationApi31.apply(note);
            Notification notification = note.build();
            // Every call enters the foreground again with the rebuilt notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ForegroundStartCompat.start(this, notification);
            } else {
                startForeground(NOTE_ID, notification);
            }
            if (!foreground)
                Log.i("ckh-update", "download service: in the foreground");
            // Set only after the start call returns; on an exception the flag keeps its old value.
            foreground = true;
        } catch (RuntimeException e) {
            Log.e("ckh-update", "download service: could not go to the foreground: " + e);
        }
    }
}
