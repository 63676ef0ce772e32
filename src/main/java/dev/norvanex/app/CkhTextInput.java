/*
 * Bridges the soft keyboard and text fields between the Android UI and native code. watchKeyboard
 * registers listeners on the decor view, and reportKeyboard turns the window state into a keyboard
 * top and GL view height. It sends them to native code only when either changes, tracked in
 * lastKeyboardTop and lastViewHeight. The other entry points get the activity from
 * NorvanexActivity.getContext() and post a task to the UI thread, doing nothing when that context is
 * not an NorvanexActivity.
 */
package dev.norvanex.app;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;

import dev.norvanex.lib.NorvanexActivity;
import dev.norvanex.lib.NorvanexEditBox;
import dev.norvanex.lib.NorvanexGLSurfaceView;

import java.lang.reflect.Field;

import unnamed.FieldKindTask;
import unnamed.GlEventTask;
import unnamed.InsetsAnimationListener;
import unnamed.KeyboardLayoutListener;
import unnamed.PasswordTask;

/**
 * Text input: keyboard state, field kind, password handling.
 */
public final class CkhTextInput {

    // Last keyboard top and view height sent to native code
    public static int lastKeyboardTop = Integer.MIN_VALUE, lastViewHeight;
    public static boolean keyboardShown;
    public static int lastKind = -1;
    public static boolean watching;

    /**
     * Reports to native code, on a change, the keyboard top within the GL view
     * (-1 unless the keyboard covers more than a sixth of it) and the view height.
     */
    public static void reportKeyboard(NorvanexActivity ctx, View content) {
        View gl = ctx.getGLSurfaceView();
        // A view not yet laid out has height 0; returning here keeps the last values, so a later
        // layout pass still reports.
        if (gl == null || gl.getHeight() <= 0)
            return;
        int viewHeight = gl.getHeight();
        int[] viewLocation = new int[2];
        gl.getLocationOnScreen(viewLocation);
        int viewTop = viewLocation[1];
        int keyboardTop = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsets insets = content.getRootWindowInsets();
            // On R and later the IME inset gives the keyboard height, and its top in screen
            // coordinates is the content bottom minus that height.
            if (insets != null && insets.isVisible(WindowInsets.Type.ime())) {
                int keyboardHeight = insets.getInsets(
                        WindowInsets.Type.ime()).bottom;
                if (keyboardHeight > 0) {
                    int[] contentLocation = new int[2];
                    content.getLocationOnScreen(contentLocation);
                    keyboardTop = contentLocation[1]
                            + content.getHeight() - keyboardHeight;
                }
            }
        } else {
            // Before R the bottom of the visible frame stands in for the keyboard top; with no
            // keyboard it lies near the view bottom, and the check below turns it into -1.
            Rect visible = new Rect();
            content.getWindowVisibleDisplayFrame(visible);
            keyboardTop = visible.bottom;
        }
        // The covered height is viewTop + viewHeight - keyboardTop. With viewTop 0 and height
        // 1200, a top of 800 covers 400 > 200 and sends 800, while a top of 1100 covers only 100
        // and sends -1.
        if (keyboardTop >= 0 && viewTop + viewHeight - keyboardTop > viewHeight / 6)
            // relative to the view top, never above it
            keyboardTop = Math.max(0, keyboardTop - viewTop);
        else
            keyboardTop = -1;
        // lastKeyboardTop starts at Integer.MIN_VALUE, which no computed top equals, so the first
        // call always reports.
        if (keyboardTop != lastKeyboardTop || viewHeight != lastViewHeight) {
            lastKeyboardTop = keyboardTop;
            lastViewHeight = viewHeight;
            Log.i("ckh-input", "keyboard top " + keyboardTop + " of view height "
                    + viewHeight);
            nativeKeyboardTop(keyboardTop, viewHeight);
        }
    }

    private static native void nativeKeyboardTop(int top, int height);

    public static boolean clearText(NorvanexEditBox field) {
        // Empty the field without the engine's text watcher seeing it
        if (field.getText().length() == 0)
            return true;
        TextWatcher watcher = null;
        try {
            // The engine keeps its watcher in a private static field, read here by reflection; if
            // that fails, the method returns false with the text unchanged.
            Field wf = NorvanexGLSurfaceView.class.getDeclaredField("sTextInputWraper");
            wf.setAccessible(true);
            watcher = (TextWatcher) wf.get(null);
        } catch (Throwable t) {
            Log.e("ckh-input", "no text watcher of the engine", t);
        }
        if (watcher == null)
            return false;
        // Detaching before setText keeps the clearing from reaching the engine as typed input; the
        // watcher is put back only on a visible field.
        field.removeTextChangedListener(watcher);
        field.setText("");
        if (field.getVisibility() == View.VISIBLE)
            field.addTextChangedListener(watcher);
        return true;
    }

    // Runs on the UI thread.
    public static void hidden() {
        Context ctx = NorvanexActivity.getContext();
        if (!(ctx instanceof NorvanexActivity))
            return;
        NorvanexActivity main = (NorvanexActivity) ctx;
        // Posts a GlEventTask built with 3 and the activity.
        main.runOnUiThread(new GlEventTask(3, main));
    }

    /**
     * Applies the field kind on the UI thread.
     */
    public static void nativeFieldKind(int kind) {
        Context ctx = NorvanexActivity.getContext();
        if (!(ctx instanceof NorvanexActivity))
            return;
        NorvanexActivity main = (NorvanexActivity) ctx;
        main.runOnUiThread(new FieldKindTask(main, kind));
    }

    /**
     * Applies password masking on the UI thread.
     */
    public static void setPassword(boolean isPassword) {
        Context ctx = NorvanexActivity.getContext();
        if (!(ctx instanceof NorvanexActivity))
            return;
        NorvanexActivity main = (NorvanexActivity) ctx;
        main.runOnUiThread(new PasswordTask(main, isPassword));
    }

    /**
     * Reports the soft keyboard to native code, on every layout and inset change
     * (see reportKeyboard).
     */
    public static void watchKeyboard(NorvanexActivity ctx) {
        // Each call adds another layout listener, so it belongs once per activity;
        // setWindowInsetsAnimationCallback instead replaces any earlier callback.
        View content = ctx.getWindow().getDecorView();
        content.getViewTreeObserver().addOnGlobalLayoutListener(
                new KeyboardLayoutListener(ctx, content));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            content.setWindowInsetsAnimationCallback(new InsetsAnimationListener(ctx, content));
        }
    }
}
