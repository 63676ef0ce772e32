/*
 * Runs as a foreground service that keeps the process going during background play and shows the
 * notification with its Stop action. startBackground sets backgroundWanted and asks the system for
 * a start. Each start without the stop action builds the notification, goes to the foreground, and
 * stops again if the intent is null or backgroundWanted is false. The stop action, onTimeout and
 * onTaskRemoved end the play through CkhBackground, and stopWithReason leaves the foreground and
 * stops the service.
 */
package dev.norvanex.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import unnamed.BackgroundLoop;
import unnamed.ForegroundBehaviorHelper;
import unnamed.ForegroundStartCompat;
import unnamed.ForegroundStopCompat;
import unnamed.ServiceStartCompat;

// ckh: foreground service that keeps the game running in the background, with a
// notification to return to the game or to stop.
public class CkhBackgroundService extends Service {

    private static final String ACTION_STOP = "dev.norvanex.app.ckh.STOP_BACKGROUND";

    /**
     * A fixed id, so each startForeground replaces the same notification.
     */
    public static final int NOTIFICATION_ID = 4410113;

    /**
     * Set in onCreate and cleared in onDestroy only while it still points to that object.
     */
    public static CkhBackgroundService instance;

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // ckh: whether the game still wants the service when it starts.
    public static boolean backgroundWanted;

    /**
     * True only after startForeground succeeded; stopWithReason uses it to remove the foreground
     * state once.
     */
    public boolean foreground;

    public static void startBackground(Context ctx) {
        // Set before the request so onStartCommand sees it, and cleared if the request throws, for
        // example when the system refuses a foreground start.
        backgroundWanted = true;
        final Intent intent = new Intent(ctx, CkhBackgroundService.class);
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                // From API 26 a service started while the app is in the background must be started
                // this way and then call startForeground.
                ServiceStartCompat.startForegroundService(ctx, intent);
            } else {
                ctx.startService(intent);
            }
            Log.i("ckh-bg", "service: start asked");
        } catch (RuntimeException e) {
            backgroundWanted = false;
            Log.e("ckh-bg", "service: NOT started, the system may stop the game in the background: " + e);
        }
    }

    public final void stopWithReason(String reason) {
        // Below API 24 stopForeground(true) leaves the foreground and removes the notification.
        if (foreground) {
            if (Build.VERSION.SDK_INT >= 24) {
                ForegroundStopCompat.removeForeground(this);
            } else {
                stopForeground(true);
            }
            foreground = false;
        }
        stopSelf();
        Log.i("ckh-bg", "service: stopped (" + reason + ")");
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public final void onDestroy() {
        // A newer instance may already have replaced this one, so instance is cleared only if it
        // still points here.
        if (instance == this) {
            instance = null;
        }
        Log.i("ckh-bg", "service: destroyed");
        super.onDestroy();
    }

    // ckh: not sticky: the service is not restarted by the system.
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // The stop action ends the play through CkhBackground; the service stops here only if it
        // never went to the foreground and no start is pending.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            CkhBackground.stopFromNotification();
            if (!foreground && !backgroundWanted) {
                stopWithReason("stop chosen while nothing was running");
                return START_NOT_STICKY;
            }
        } else {
            try {
                Intent stopIntent = new Intent(this, CkhBackgroundService.class)
                        .setAction(ACTION_STOP);
                int sdk = Build.VERSION.SDK_INT;
                // Request code 1 and ACTION_STOP tell this PendingIntent apart; its intent comes
                // back to onStartCommand.
                PendingIntent stopAction = PendingIntent.getService(this, 1, stopIntent,
                        (sdk >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0) | PendingIntent.FLAG_UPDATE_CURRENT);
                Notification.Builder builder = CkhBackground.createNotificationBuilder(this)
                        .setSmallIcon(android.R.drawable.ic_media_play)
                        .setContentTitle(CkhBackground.getStringResource(this, "ckh_bg_title",
                                "The game is running in the background"))
                        .setContentText(CkhBackground.getStringResource(this, "ckh_bg_text",
                                "Touch to return to the game"))
                        .setContentIntent(CkhBackground.createContentIntent(this))
                        .setOngoing(true)
                        .setShowWhen(true)
                        .addAction(0, CkhBackground.getStringResource(this, "ckh_bg_stop", "Stop"), stopAction);
                if (sdk >= 31) {
                    ForegroundBehaviorHelper.applyForegroundBehavior(builder);
                }
                Notification notification = builder.build();
                if (sdk >= 34) {
                    ForegroundStartCompat.startForeground(this, notification);
                } else {
                    startForeground(NOTIFICATION_ID, notification);
                }
                // Set only when startForeground returned, so a failure leaves foreground false.
                foreground = true;
                Log.i("ckh-bg", "service: in the foreground, notification shown");
            } catch (RuntimeException e) {
                Log.e("ckh-bg", "service: could not go to the foreground: " + e);
            }
            // A null intent means a restart by the system; false backgroundWanted means the game
            // no longer wants the service. The service still went to the foreground first, since
            // one started with startForegroundService must do so.
            if (intent == null || !backgroundWanted) {
                stopWithReason(intent == null ? "restarted without the game" : "not wanted any more");
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public final void onTaskRemoved(Intent rootIntent) {
        // ckh: the user removed the task: the background play ends and the
        // process exits.
        Log.i("ckh-bg", "the task was removed: background play ends and the process exits");
        final BackgroundLoop old;
        synchronized (CkhBackground.lock) {
            old = CkhBackground.thread;
            CkhBackground.thread = null;
            CkhBackground.playing = false;
        }
        if (old != null) {
            old.quit("the task was removed");
        }
        synchronized (CkhBackground.lock) {
            CkhBackground.releaseLocks();
        }
        stopWithReason("the task was removed");
        super.onTaskRemoved(rootIntent);
        // The process is ended right after the service stops, so no game thread outlives the
        // removed task.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public final void onTimeout(int startId, int fgsType) {
        // ckh: the system's time limit for the foreground service ends the play.
        Log.w("ckh-bg", "service: time limit of the system for type " + fgsType);
        // The system calls onTimeout when the foreground time limit of that type is reached; the
        // play ends and the service stops.
        CkhBackground.stopFromNotification();
        stopWithReason("time limit of the system");
    }
}
