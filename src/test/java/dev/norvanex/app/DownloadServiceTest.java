/*
 * Checks CkhDownloadService, the foreground service the native side starts with begin() and stops
 * with end(). begin() here builds the service from the intent the app really started. Its worker
 * DownloadThread reads NativeSide.progress and posts text and bar to the notification, which
 * awaitText polls for. assertStopped checks the self-stop, the foreground state, the worker and
 * the wake lock.
 */
package dev.norvanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.ServiceInfo;

import dev.norvanex.stubs.NativeSide;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;

import unnamed.DownloadThread;

public class DownloadServiceTest extends AppTestBase {
    /** begin() as the native side calls it, and the service as the system starts it. */
    private ServiceController<CkhDownloadService> begin() {
        CkhDownloadService.begin();
        // Runs anything begin() posted to the main thread, so the start request exists before it
        // is read.
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CkhDownloadService.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(CkhDownloadService.class, intent).create();
    }

    private static Notification note(CkhDownloadService service) {
        return shadowOf(service).getLastForegroundNotification();
    }

    /** Waits until the download thread's update with this text has reached the notification. */
    private static void awaitText(CkhDownloadService service, String text) throws InterruptedException {
        await(() -> {
            ShadowLooper.idleMainLooper();
            // Each poll idles the main looper so that updates the worker posted there reach the
            // notification.
            return text.equals(note(service).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        });
    }

    private static void assertStopped(CkhDownloadService service) {
        ShadowService shadow = shadowOf(service);
        assertTrue(shadow.isStoppedBySelf());
        assertTrue(shadow.isForegroundStopped());
        assertNull(service.worker);
        // The wake lock may never have been made; if it was, it must be released.
        assertTrue(service.wakeLock == null || !service.wakeLock.isHeld());
    }

    @Test
    public void theDownloadShowsItsProgressUntilItEnds() throws Exception {
        launch();
        CkhDownloadService service = begin().startCommand(0, 1).get();
        DownloadThread worker = service.worker;

        assertEquals(4410115, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, service.getForegroundServiceType());
        assertTrue(note(service).extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
        assertTrue(service.wakeLock.isHeld());
        assertTrue(service.wifiLock.isHeld());

        // 13107200 and 41943040 bytes are 12.5 and 40 MB at 1048576 bytes a MB, and 12.5 / 40 is
        // 31.25 percent, shown as 31.
        NativeSide.progress = new long[] {13107200, 41943040};
        awaitText(service, "12.5 / 40.0 MB");
        assertEquals(31, note(service).extras.getInt(Notification.EXTRA_PROGRESS));
        assertFalse(note(service).extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));

        CkhDownloadService.end();
        ShadowLooper.idleMainLooper();

        assertStopped(service);
        assertFalse(service.wifiLock.isHeld());
        // The worker must end on its own within two seconds once the service stops.
        worker.join(2000);
        assertFalse(worker.isAlive());
    }

    @Test
    public void anUnknownTotalKeepsTheBarIndeterminate() throws Exception {
        launch();
        CkhDownloadService service = begin().startCommand(0, 1).get();
        // After HostApplication's reset the total is 0, which shows as ? and leaves the bar
        // indeterminate.
        awaitText(service, "0.0 / ? MB");

        assertTrue(note(service).extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
    }

    @Test
    public void aStartNotWantedOrWithoutIntentStopsAtOnce() {
        launch();
        ServiceController<CkhDownloadService> controller = begin();
        // Clearing wanted between begin() and the start makes that start stop the service at once.
        CkhDownloadService.wanted = false;
        CkhDownloadService service = controller.startCommand(0, 1).get();
        assertStopped(service);

        CkhDownloadService.wanted = true;
        CkhDownloadService restarted = Robolectric.buildService(CkhDownloadService.class).create().get();
        // A null intent also stops the service at once, even while wanted is true.
        restarted.onStartCommand(null, 0, 1);
        assertStopped(restarted);
    }

    @Test
    public void theSystemsTimeLimitStopsThisAndLaterStarts() {
        launch();
        CkhDownloadService service = begin().startCommand(0, 1).get();

        // After the system's timeout even a new instance started with a proper intent stops at
        // once, so the limit outlasts the instance that received it.
        service.onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        assertStopped(service);

        CkhDownloadService later = Robolectric.buildService(CkhDownloadService.class,
                new Intent(ctx, CkhDownloadService.class)).create().startCommand(0, 2).get();
        assertStopped(later);
    }
}
