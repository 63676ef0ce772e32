/*
 * The start: launches AppActivity with the launcher intent, as Android does, and prints the app's
 * log. It asserts nothing and the normal test run leaves it out: mvn -q test -Dtest=Launch
 */
package dev.norvanex.stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Context ctx = RuntimeEnvironment.getApplication();
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        Class<? extends Activity> activity = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        Robolectric.buildActivity(activity, launch).create().start().resume().visible();
        ShadowLooper.idleMainLooper();
    }
}
