/*
 * Checks CkhTextInput, which tells the native side where the soft keyboard's top lies in the GL
 * view and lets the native side shape the edit box. Reports go out as nativeKeyboardTop with the
 * top and the view's height; -1 means no keyboard. A value equal to lastKeyboardTop is not sent
 * again. nativeCalls() lists the native side's log lines, so each assertion counts the reports
 * made.
 */
package dev.norvanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Insets;
import android.text.InputType;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.view.inputmethod.InputMethodManager;

import dev.norvanex.lib.NorvanexEditBox;
import dev.norvanex.lib.NorvanexGLSurfaceView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

public class TextInputTest extends AppTestBase {
    /** A window of the given height at the top of the screen, whose keyboard covers its bottom. */
    private View windowWithKeyboard(int height, int keyboard) {
        View content = new View(ctx) {
            @Override
            public WindowInsets getRootWindowInsets() {
                // The keyboard inset is reported as visible and as covering the given number of
                // pixels at the bottom of this view.
                return new WindowInsets.Builder()
                        .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, keyboard))
                        .setVisible(WindowInsets.Type.ime(), true).build();
            }
        };
        // Laid out from the top of the screen, the view's bottom edge sits at height.
        content.layout(0, 0, 100, height);
        return content;
    }

    @Test
    public void layoutAndInsetChangesReportTheKeyboard() {
        AppActivity app = launch().get();
        View decor = app.getWindow().getDecorView();
        int height = app.getGLSurfaceView().getHeight();
        // Launch sends one report on the main thread: no keyboard, and the GL view's height.
        String none = "nativeKeyboardTop -1 " + height + " on SDK 35 Main Thread";
        assertEquals(Collections.singletonList(none), nativeCalls());

        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        // A layout pass with nothing changed sends no second report.
        assertEquals(1, nativeCalls().size());

        // Forgetting the last value makes the end of a keyboard animation send the same report
        // again.
        CkhTextInput.lastKeyboardTop = Integer.MIN_VALUE;
        decor.dispatchWindowInsetsAnimationEnd(new WindowInsetsAnimation(WindowInsets.Type.ime(), null, 100));
        assertEquals(Arrays.asList(none, none), nativeCalls());
    }

    @Test
    public void aKeyboardCountsOnlyWhenItCoversMoreThanASixth() {
        AppActivity app = launch().get();
        int height = app.getGLSurfaceView().getHeight();
        int[] at = new int[2];
        app.getGLSurfaceView().getLocationOnScreen(at);
        int sixth = height / 6;

        // The window ends where the GL view ends on screen, so the keyboard covers exactly that
        // many pixels of the view.
        CkhTextInput.reportKeyboard(app, windowWithKeyboard(at[1] + height, sixth + 1));
        CkhTextInput.reportKeyboard(app, windowWithKeyboard(at[1] + height, sixth));
        CkhTextInput.reportKeyboard(app, windowWithKeyboard(at[1] + height, sixth));

        // Say height is 600: sixth is 100, so a 101-pixel keyboard gives top 499. A 100-pixel one
        // counts as none and gives -1, and the repeated -1 is not sent again.
        assertEquals(Arrays.asList(
                "nativeKeyboardTop " + (height - sixth - 1) + " " + height + " on SDK 35 Main Thread",
                "nativeKeyboardTop -1 " + height + " on SDK 35 Main Thread"),
                nativeCalls().subList(1, nativeCalls().size()));
    }

    @Test
    public void nativeControlsTheTextField() {
        AppActivity app = launch().get();
        NorvanexEditBox box = app.getGLSurfaceView().getEditBox();

        CkhTextInput.nativeFieldKind(1);
        // Field changes are posted to the main thread, so each one is checked after idling it.
        ShadowLooper.idleMainLooper();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, box.getInputType());
        CkhTextInput.setPassword(true);
        ShadowLooper.idleMainLooper();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, box.getInputType());
        CkhTextInput.setPassword(false);
        ShadowLooper.idleMainLooper();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, box.getInputType());
        // An unknown kind falls back to plain text.
        CkhTextInput.nativeFieldKind(9);
        ShadowLooper.idleMainLooper();
        assertEquals(InputType.TYPE_CLASS_TEXT, box.getInputType());

        box.setText("abc");
        ShadowLog.clear();
        // clearText empties the box without the engine's watcher hearing it, yet a later edit
        // still reaches the engine.
        assertTrue(CkhTextInput.clearText(box));
        assertEquals("", box.getText().toString());
        assertTrue(logs("norvanex").isEmpty());
        box.setText("x");
        assertEquals(Collections.singletonList("text to the engine: \"x\""), logs("norvanex"));

        InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(app.getGLSurfaceView(), 0);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        // hidden() posts its work too, so the keyboard is gone only after the idle.
        CkhTextInput.hidden();
        ShadowLooper.idleMainLooper();
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void clearingKeepsTheWatcherOffAHiddenFieldAndNeedsTheWatcher() throws Exception {
        AppActivity app = launch().get();
        NorvanexEditBox box = app.getGLSurfaceView().getEditBox();

        box.setVisibility(View.GONE);
        box.setText("abc");
        ShadowLog.clear();
        assertTrue(CkhTextInput.clearText(box));
        // On a field that is GONE the watcher stays off after clearing, so even a later edit is
        // not logged.
        box.setText("x");
        assertTrue(logs("norvanex").isEmpty());

        Field watcher = NorvanexGLSurfaceView.class.getDeclaredField("sTextInputWraper");
        watcher.setAccessible(true);
        // With the engine's static watcher cleared, clearText reports false and leaves the text
        // untouched.
        watcher.set(null, null);
        assertFalse(CkhTextInput.clearText(box));
        assertEquals("x", box.getText().toString());
    }
}
