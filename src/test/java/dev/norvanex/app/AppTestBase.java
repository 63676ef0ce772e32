package dev.norvanex.app;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import dev.norvanex.lib.NorvanexGLSurfaceView;
import dev.norvanex.stubs.NativeSide;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Starts the app as Android does and reads what reached the native stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Context ctx;

    @Before
    public void freshProcess() {
        ctx = RuntimeEnvironment.getApplication();
        // the static state a new process starts with
        CkhUpdate.downloaded = false;
        CkhUpdate.note = "";
        CkhBackground.thread = null;
        CkhBackground.playing = false;
        CkhBackground.activityVisible = true;
        CkhBackground.wakeLock = null;
        CkhBackground.wifiLock = null;
        CkhBackgroundService.instance = null;
        CkhBackgroundService.backgroundWanted = false;
        CkhDownloadService.instance = null;
        CkhDownloadService.wanted = false;
        CkhTextInput.lastKeyboardTop = Integer.MIN_VALUE;
        CkhTextInput.lastViewHeight = 0;
        CkhTextInput.lastKind = -1;
    }

    @After
    public void endThreads() {
        if (CkhBackground.thread != null)
            CkhBackground.thread.quit("the test ended");
        if (CkhDownloadService.instance != null)
            CkhDownloadService.instance.stopWork("the test ended");
    }

    /** AppActivity launched with the launcher intent, through create, start and resume. */
    protected ActivityController<AppActivity> launch() {
        Intent launcher = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        return Robolectric.buildActivity(AppActivity.class, launcher).setup();
    }

    /** Waits until the GL thread has run all that was queued before. */
    protected static void drainGl() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        NorvanexGLSurfaceView.getInstance().queueEvent(latch::countDown);
        assertTrue(latch.await(5, TimeUnit.SECONDS));
    }

    protected static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
            Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    /** The calls the native stand-in received, each with the thread it came on. */
    protected static List<String> nativeCalls() {
        return logs(NativeSide.TAG);
    }

    protected static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }
}
