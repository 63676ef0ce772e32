/*
 * Drives background play through each way it can start and end: a native start while the activity
 * pauses, the notification's Stop action, task removal, the system's time limit, activity
 * destruction, a non-zero pass, a replacing start and overlapping starts. assertEnded checks each
 * ending the same way: the loop thread has died, CkhBackground.thread is null and both locks are
 * released. It also checks that the service stopped itself, left the foreground and removed its
 * notification. Passes are counted from the recorded native calls made with delta 33 on the loop's
 * thread.
 */
package dev.norvanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Process;

import dev.norvanex.lib.NorvanexGLSurfaceView;
import dev.norvanex.stubs.NativeSide;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowService;

import java.util.Collections;

import unnamed.BackgroundLoop;

public class BackgroundPlayTest extends AppTestBase {
    /** The service as the system starts it for the intent the app sent. */
    private CkhBackgroundService startedService() {
        // getNextStartedService takes the intent off Robolectric's queue, so each call sees the
        // next start; the assertion fails if that start was another service.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CkhBackgroundService.class.getName(), intent.getComponent().getClassName());
        // Robolectric does not run started services by itself, so the service is built from the
        // same intent, created and given a start command with flags 0 and start id 1.
        return Robolectric.buildService(CkhBackgroundService.class, intent).create().startCommand(0, 1).get();
    }

    /** Background play started by the native side after the activity has paused. */
    private CkhBackgroundService play(ActivityController<AppActivity> app) throws Exception {
        app.pause();
        // onPause waited for the GL thread to take its queue, not for its time limit
        assertFalse(logs("ckh-bg").contains("onPause: the render thread is busy, not waiting for it any longer"));
        // 33 is the delta each pass hands the native side, which passes() counts.
        CkhBackground.start(33);
        // The service start goes through the main looper, so the looper is idled before the intent
        // is read.
        ShadowLooper.idleMainLooper();
        return startedService();
    }

    private static int passes() {
        // Each pass records one nativeFrame call on the ckh-background thread, so a rising count
        // shows the loop is running.
        return Collections.frequency(nativeCalls(), "nativeFrame 33 on ckh-background");
    }

    private static void assertEnded(BackgroundLoop loop, CkhBackgroundService service) throws Exception {
        // Stops posted to the main thread run first, so the checks see their result.
        ShadowLooper.idleMainLooper();
        // The bounded join keeps a stuck loop from hanging the test; isAlive then reports it.
        loop.join(2000);
        assertFalse(loop.isAlive());
        assertNull(CkhBackground.thread);
        assertFalse(CkhBackground.wakeLock.isHeld());
        assertFalse(CkhBackground.wifiLock.isHeld());
        ShadowService shadow = shadowOf(service);
        assertTrue(shadow.isStoppedBySelf());
        assertTrue(shadow.isForegroundStopped());
        assertTrue(shadow.getNotificationShouldRemoved());
    }

    @Test
    public void playRunsWhileTheActivityPausesAndStops() throws Exception {
        ActivityController<AppActivity> app = launch();
        // the native side starts the play on its render thread while the activity pauses
        NorvanexGLSurfaceView.getInstance().queueEvent(() -> {
            // Up to 500 checks 2 ms apart, about a second, wait for the pause to clear
            // activityVisible; after that the start goes ahead regardless.
            for (int i = 0; i < 500; i++) {
                synchronized (CkhBackground.lock) {
                    if (!CkhBackground.activityVisible)
                        break;
                }
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    return;
                }
            }
            CkhBackground.start(33);
        });
        // onPause runs on this thread while the queued task starts the play on the GL thread.
        app.pause();

        CkhBackgroundService service = startedService();
        BackgroundLoop loop = CkhBackground.thread;
        Notification note = shadowOf(service).getLastForegroundNotification();
        assertEquals(4410113, shadowOf(service).getLastForegroundNotificationId());
        // The dataSync type comes from ForegroundStartCompat's start.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, service.getForegroundServiceType());
        assertEquals("Stop", note.actions[0].title.toString());
        assertTrue(CkhBackground.wakeLock.isHeld());
        assertTrue(CkhBackground.wifiLock.isHeld());
        // Two passes show the loop keeps running while the activity is paused.
        await(() -> passes() >= 2);

        app.resume();
        CkhBackground.stop();

        assertEnded(loop, service);
    }

    @Test
    public void theNotificationsStopActionEndsThePlay() throws Exception {
        CkhBackgroundService service = play(launch());
        BackgroundLoop loop = CkhBackground.thread;
        Notification note = shadowOf(service).getLastForegroundNotification();
        // The Stop action's PendingIntent holds the intent the service is sent; the shadow reads
        // it back without firing it.
        Intent stop = shadowOf(note.actions[0].actionIntent).getSavedIntent();

        // Delivering the intent straight to onStartCommand, with start id 2, stands for a tap on
        // the action; drainGl then lets the GL thread run what the stop queued.
        service.onStartCommand(stop, 0, 2);
        drainGl();

        assertTrue(nativeCalls().contains("nativeUserStop 0 on GLThread"));
        assertEnded(loop, service);
    }

    @Test
    public void removingTheTaskEndsThePlayAndTheProcess() throws Exception {
        CkhBackgroundService service = play(launch());
        BackgroundLoop loop = CkhBackground.thread;

        // onTaskRemoved is called with no intent; ShadowProcess records the process kill instead
        // of ending the test run.
        service.onTaskRemoved(null);

        assertEnded(loop, service);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void theSystemsTimeLimitEndsThePlay() throws Exception {
        CkhBackgroundService service = play(launch());
        BackgroundLoop loop = CkhBackground.thread;

        // onTimeout is the callback for a foreground service's time limit, given here start id 1
        // and the dataSync type.
        service.onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        drainGl();

        assertEnded(loop, service);
    }

    @Test
    public void destroyingTheActivityEndsThePlay() throws Exception {
        ActivityController<AppActivity> app = launch();
        CkhBackgroundService service = play(app);
        BackgroundLoop loop = CkhBackground.thread;

        // The pause already happened in play, so only stop and destroy are run.
        app.stop().destroy();

        assertEnded(loop, service);
    }

    @Test
    public void theGameEndsThePlayWithANonZeroPass() throws Exception {
        CkhBackgroundService service = play(launch());
        BackgroundLoop loop = CkhBackground.thread;

        // With NativeSide.frame non-zero, the next pass returns non-zero and the loop ends the
        // play itself.
        NativeSide.frame = 1;
        loop.join(2000);

        assertEnded(loop, service);
    }

    @Test
    public void aNewStartReplacesTheRunningLoop() throws Exception {
        play(launch());
        BackgroundLoop first = CkhBackground.thread;

        // A second start quits the running loop and waits for it before making its own, so the
        // first loop is dead when start returns.
        CkhBackground.start(33);

        assertFalse(first.isAlive());
        assertNotSame(first, CkhBackground.thread);
        assertTrue(CkhBackground.thread.isAlive());
    }

    @Test
    public void twoOverlappingStartsLeaveOneLoop() throws Exception {
        play(launch());
        BackgroundLoop first = CkhBackground.thread;
        // Another thread starts play alongside the test thread.
        Thread other = new Thread(() -> CkhBackground.start(33));
        BackgroundLoop mine;
        // holding the first loop's monitor keeps the other start waiting to join it, after it took
        // the first loop out and before it makes its own
        synchronized (first) {
            other.start();
            // The log shows the other start has quit the first loop. BLOCKED shows it is waiting
            // for the first loop's monitor, which join needs.
            await(() -> logs("ckh-bg").contains("thread ends: replaced")
                    && other.getState() == Thread.State.BLOCKED);
            // This start runs while the other waits, so mine becomes the current loop.
            CkhBackground.start(33);
            mine = CkhBackground.thread;
        }
        // Freed from the monitor, the other start goes on and replaces mine, so the last start
        // wins and one loop is left running.
        other.join(2000);

        assertFalse(mine.isAlive());
        assertNotSame(mine, CkhBackground.thread);
        assertTrue(CkhBackground.thread.isAlive());
    }

    @Test
    public void aStopWithNothingRunningOnlyReleases() {
        launch();
        // With no loop running, both stops must neither create a loop nor start the service.
        CkhBackground.stop();
        CkhBackground.stopFromNotification();
        // Idling the main looper lets any posted start run before the checks.
        ShadowLooper.idleMainLooper();

        assertNull(CkhBackground.thread);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
