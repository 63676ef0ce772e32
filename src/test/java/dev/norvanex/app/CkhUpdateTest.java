/*
 * Exercises how CkhUpdate takes up a native library that the native side records, and when it
 * drops that library. activate() writes a real shared library and hands CkhUpdate its path, its
 * SHA-256 and three numbers. restart() then plays the next process start. The checks read the
 * downloaded flag, the note, the preferences that CkhUpdate.preferences returns, and how often the
 * embedded library was loaded. Each test launches once before activate(), and activate() can run
 * again only after the previous file is gone.
 */
package dev.norvanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;

public class CkhUpdateTest extends AppTestBase {
    private File library;
    private String sha;

    /** The native side records a downloaded library: a real shared library of this machine. */
    private void activate() throws Exception {
        library = new File(ctx.getFilesDir(), "ckhnative/lib-5.so");
        library.getParentFile().mkdirs();
        // Files.copy without REPLACE_EXISTING throws if the target exists, so a second activate()
        // works only after CkhUpdate has deleted the file, as the loop below checks each round.
        Files.copy(new File(System.getProperty("java.home"), "lib/libsyslookup.so").toPath(),
                library.toPath());
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (FileInputStream in = new FileInputStream(library)) {
            md.update(in.readAllBytes());
        }
        // Two lowercase hex digits per byte give 64 characters; a byte of -1 prints as "ff"
        // because the formatter treats a negative byte as its unsigned value.
        StringBuilder hex = new StringBuilder();
        for (byte b : md.digest())
            hex.append(String.format("%02x", b));
        sha = hex.toString();
        // nativeInfo later reports the 5 as version and the 3 as base.
        CkhUpdate.activateNative(library.getAbsolutePath(), sha, 5, 1, 3);
    }

    /** The next start, in a new process: a crash leaves the old activity as it was. */
    private ActivityController<AppActivity> restart() {
        // Clearing the static flag makes the next assertions see only what this start sets, since
        // static state outlives the activity within the test process.
        CkhUpdate.downloaded = false;
        return launch();
    }

    private static int embeddedLoads() {
        // Each start that falls back to the embedded library logs this line once, so the count
        // tells how many starts did not use the recorded one.
        return Collections.frequency(logs("norvanex"), "embedded native library loaded");
    }

    private SharedPreferences prefs() {
        return CkhUpdate.preferences(ctx);
    }

    @Test
    public void aRecordedLibraryRunsAtTheNextStart() throws Exception {
        launch();
        activate();
        restart();

        assertTrue(CkhUpdate.downloaded);
        assertEquals(1, embeddedLoads());
        assertTrue(prefs().getBoolean("running", false));
    }

    @Test
    public void aLibraryFailingACheckIsDroppedWithItsReason() throws Exception {
        // reasons[i] is the note CkhUpdate must leave when breaks[i] spoils one check: a changed
        // apk time, a different java_api, a deleted file or a wrong hash.
        String[] reasons = {"apk", "api", "missing", "hash"};
        Runnable[] breaks = {
                () -> prefs().edit().putLong("apk_time", 42).commit(),
                () -> prefs().edit().putInt("java_api", 2).commit(),
                () -> library.delete(),
                () -> prefs().edit().putString("sha256", "00").commit(),
        };
        launch();
        for (int i = 0; i < reasons.length; i++) {
            activate();
            breaks[i].run();
            restart();

            assertEquals(reasons[i], CkhUpdate.note);
            assertFalse(CkhUpdate.downloaded);
            assertFalse(library.exists());
            assertEquals("", prefs().getString("path", ""));
            // One embedded load comes from the first launch and one more from each failed start,
            // so round 0 expects 2 and round 3 expects 5.
            assertEquals(i + 2, embeddedLoads());
        }
        // None of these failures marks the hash bad; in the next test, crashes do.
        assertEquals("", prefs().getString("bad", ""));
    }

    @Test
    public void twoUnconfirmedCrashesDropTheLibraryAndMarkItsHashBad() throws Exception {
        launch();
        activate();
        ActivityController<AppActivity> running = restart();
        // Pausing clears running and resuming sets it again; the resumed activity is then left as
        // it is, so the next start finds running still set, as after a crash.
        running.pause();
        assertFalse(prefs().getBoolean("running", true));
        running.resume();
        assertTrue(prefs().getBoolean("running", false));

        restart();
        assertTrue(CkhUpdate.downloaded);
        // The first such start keeps the library and counts one failure; the second drops it,
        // notes crash and stores its hash under bad.
        assertEquals(1, prefs().getInt("fails", 0));
        restart();

        assertFalse(CkhUpdate.downloaded);
        assertEquals("crash", CkhUpdate.note);
        assertEquals(sha, prefs().getString("bad", ""));
        assertFalse(library.exists());
    }

    @Test
    public void aConfirmedLibraryOutlivesCrashes() throws Exception {
        launch();
        activate();
        restart();
        CkhUpdate.downloaded = true;
        CkhUpdate.confirmNative();

        restart();
        restart();

        assertTrue(CkhUpdate.downloaded);
        assertTrue(prefs().getBoolean("confirmed", false));
    }

    @Test
    public void aWithdrawnLibraryLeavesNoTrace() throws Exception {
        launch();
        activate();
        restart();

        CkhUpdate.deactivateNative();

        assertEquals("", CkhUpdate.note);
        assertEquals("", prefs().getString("path", ""));
        assertFalse(library.exists());
        restart();
        assertFalse(CkhUpdate.downloaded);
    }

    @Test
    public void nativeIsToldTheStateAndTheDevice() throws Exception {
        launch();
        activate();
        restart();

        // Each line is key=value ending in a newline; bad and note are empty because nothing has
        // failed.
        assertEquals("downloaded=1\nsha256=" + sha + "\nversion=5\nbase=3\nbad=\nmax=5\nnote=\n",
                CkhUpdate.nativeInfo());
        assertEquals(ctx.getFilesDir().getAbsolutePath(), CkhUpdate.internalDir());
        assertEquals(ctx.getExternalFilesDir(null).getAbsolutePath(), CkhUpdate.externalDir());
        assertEquals(1, CkhUpdate.versionCode());
        assertEquals("1.0", CkhUpdate.versionName());
        assertEquals(1, CkhUpdate.javaApi());
        // the host's network is mobile data
        assertTrue(CkhUpdate.isMetered());
    }
}
