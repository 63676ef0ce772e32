/*
 * Stand-in for the Norvanex engine's GL view, a host that is not part of this project: only the
 * members the app calls. One thread of its own, named GLThread, stands for the render thread and
 * runs the queued events in order; the engine's text watcher on the edit box logs what it would
 * hand the engine.
 */
package dev.norvanex.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NorvanexGLSurfaceView extends GLSurfaceView {
    private static NorvanexGLSurfaceView sInstance;
    private static TextWatcher sTextInputWraper;

    private final ExecutorService mGLThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "GLThread");
        thread.setDaemon(true);
        return thread;
    });
    private final NorvanexEditBox mEditBox;

    public NorvanexGLSurfaceView(Context context, NorvanexEditBox editBox) {
        super(context);
        sInstance = this;
        mEditBox = editBox;
        sTextInputWraper = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.i("norvanex", "text to the engine: \"" + s + "\"");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        editBox.addTextChangedListener(sTextInputWraper);
    }

    public static NorvanexGLSurfaceView getInstance() {
        return sInstance;
    }

    @Override
    public void queueEvent(Runnable r) {
        mGLThread.execute(r);
    }

    public NorvanexEditBox getEditBox() {
        return mEditBox;
    }
}
