/*
 * Stand-in for the Norvanex engine's activity, a host that is not part of this project: only the
 * members the app calls. onCreate makes this the running activity, loads the native library
 * through onLoadNativeLibraries, then lays out the engine's edit box and GL view.
 */
package dev.norvanex.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

public class NorvanexActivity extends Activity {
    private static NorvanexActivity sContext;

    private NorvanexGLSurfaceView mGLSurfaceView;
    private boolean mEnableVirtualButton = true;

    /** The running activity, or null before the first onCreate. */
    public static Context getContext() {
        return sContext;
    }

    /** false hides the navigation buttons while the game runs. */
    public void setEnableVirtualButton(boolean value) {
        mEnableVirtualButton = value;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        onLoadNativeLibraries();

        FrameLayout frame = new FrameLayout(this);
        NorvanexEditBox editBox = new NorvanexEditBox(this);
        frame.addView(editBox, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        mGLSurfaceView = new NorvanexGLSurfaceView(this, editBox);
        frame.addView(mGLSurfaceView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(frame);
        Log.i("norvanex", "engine layout made: edit box and GL view");
        if (!mEnableVirtualButton) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /** Stands for loading the embedded native library of the game. */
    public void onLoadNativeLibraries() {
        Log.i("norvanex", "embedded native library loaded");
    }

    public NorvanexGLSurfaceView getGLSurfaceView() {
        return mGLSurfaceView;
    }

    public void runOnGLThread(Runnable runnable) {
        mGLSurfaceView.queueEvent(runnable);
    }
}
