/*
 * The host side of every Robolectric run, named in robolectric.properties: before the app starts
 * it puts an empty key store stand-in in place and resets the native stand-in.
 */
package dev.norvanex.stubs;

import android.app.Application;

public class HostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AndroidKeyStoreStandIn.install();
        NativeSide.reset();
    }
}
