/*
 * Keeps the Java-side state of a native library that a downloaded one can replace, in the private
 * SharedPreferences file ckh_native. activateNative records a new library and clears other files
 * from its folder. confirmNative marks it working, and dropNative or deactivateNative forget it,
 * optionally adding its hash to a comma-separated bad list. nativeInfo hands the state to native
 * code as key=value lines, and every context lookup goes through appContext, so overrideContext
 * can stand in for the activity.
 */
package dev.norvanex.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.util.Log;

import dev.norvanex.lib.NorvanexActivity;

import java.io.File;

/**
 * The Java side of the native library update: paths, confirmation flag, restart.
 * Preference keys: path, sha256, version, java_api, bad, confirmed, running, fails.
 */
public final class CkhUpdate {
    /**
     * Reported to native code through javaApi.
     */
    public static final int JAVA_API = 1;

    // Shown by nativeInfo(): the reason of the last drop, and the downloaded flag.
    public static String note = "";
    public static boolean downloaded;
    // Used instead of the activity context when set.
    public static Context overrideContext;

    /** Android context: override if set, else the activity context. */
    public static Context appContext() {
        return overrideContext != null ? overrideContext : NorvanexActivity.getContext();
    }

    public static String externalDir() {
        File dir = appContext().getExternalFilesDir(null);
        // "" when external storage is not available, since getExternalFilesDir then returns null.
        return dir != null ? dir.getAbsolutePath() : "";
    }

    public static String internalDir() {
        return appContext().getFilesDir().getAbsolutePath();
    }

    public static int versionCode() {
        try {
            Context ctx = appContext();
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            // 0 if the package lookup throws.
            return 0;
        }
    }

    public static String versionName() {
        try {
            Context ctx = appContext();
            String name = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
            return name != null ? name : "";
        } catch (Exception e) {
            return "";
        }
    }

    public static int javaApi() {
        return JAVA_API;
    }

    /**
     * Is the active network metered?
     */
    public static boolean isMetered() {
        try {
            ConnectivityManager cm = (ConnectivityManager) appContext().getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            // false when there is no ConnectivityManager or the query throws.
            return cm != null && cm.isActiveNetworkMetered();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * State for the native side: downloaded flag, hash, versions, bad hashes and last note.
     */
    public static String nativeInfo() {
        SharedPreferences prefs = preferences(appContext());
        // Example with downloaded set: downloaded=1, sha256=<stored hash>, version=5, base=3,
        // bad=, max=7 and note= each on their own line; sha256 stays empty while downloaded is
        // false, even if a hash is stored.
        return "downloaded=" + (downloaded ? 1 : 0)
                + "\nsha256=" + (downloaded ? prefs.getString("sha256", "") : "")
                + "\nversion=" + prefs.getInt("version", 0)
                + "\nbase=" + prefs.getInt("base_version", 0)
                + "\nbad=" + prefs.getString("bad", "")
                + "\nmax=" + prefs.getInt("max_version", 0)
                + "\nnote=" + note + "\n";
    }

    /**
     * Native library outside of the APK became active: remember and start with it.
     */
    public static void activateNative(String path, String sha256, int version, int javaApi, int baseVersion) {
        // The new state is written with commit, so it is stored before any file is deleted; fails
        // resets to 0, running and confirmed to false, and max_version only grows: version 4 with
        // a stored maximum of 6 keeps 6.
        Context ctx = appContext();
        SharedPreferences prefs = preferences(ctx);
        // Path of the library active so far.
        String oldPath = prefs.getString("path", "");
        // Install time of the APK, kept with the library.
        long apkTime;
        try {
            // Stored as apk_time; 0 if the lookup fails.
            apkTime = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).lastUpdateTime;
        } catch (Exception e) {
            apkTime = 0;
        }
        // max_version keeps the highest version ever activated.
        prefs.edit()
                .putString("path", path)
                .putString("sha256", sha256)
                .putInt("version", version)
                .putInt("java_api", javaApi)
                .putInt("base_version", baseVersion)
                .putInt("max_version", Math.max(version, prefs.getInt("max_version", 0)))
                .putLong("apk_time", apkTime)
                .putInt("fails", 0)
                .putBoolean("running", false)
                .putBoolean("confirmed", false)
                .commit();
        // The old file is deleted only when downloaded is false, and never when the path is
        // unchanged.
        if (!oldPath.isEmpty() && !oldPath.equals(path) && !downloaded)
            // the previous library is kept while a downloaded one runs
            new File(oldPath).delete();
        // Delete all other files in the library folder, except the previous library.
        File[] entries = new File(path).getParentFile().listFiles();
        // listFiles gives null on an I/O error, and the loop then runs zero times.
        for (File f : entries != null ? entries : new File[0]) {
            if (!f.getAbsolutePath().equals(path) && !f.getAbsolutePath().equals(oldPath))
                f.delete();
        }
        Log.i("ckh-update", "native library " + version + " activated: " + path);
    }

    /**
     * Go back to the bundled library from the next start on.
     */
    public static void deactivateNative() {
        dropNative(appContext(), "withdrawn", false);
        // dropNative sets note to "withdrawn"; clearing it afterwards leaves no drop reason for
        // nativeInfo.
        note = "";
    }

    /**
     * Starts the app anew and ends this process.
     */
    public static void restartApp() {
        try {
            Context ctx = appContext();
            Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
            if (launch != null) {
                // NEW_TASK lets a non-activity context start it, and CLEAR_TASK drops the current
                // task's activities.
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                ctx.startActivity(launch);
            }
        } catch (Exception e) {
            Log.e("ckh-update", "restart", e);
        }
        // Exits even when no launch intent was found or starting it failed.
        Runtime.getRuntime().exit(0);
    }

    /** Marks a running downloaded library as working. */
    public static void confirmNative() {
        // Only a downloaded library is confirmed; with downloaded false nothing is written.
        if (!downloaded)
            return;
        // apply writes in the background, unlike the commit used by activateNative and dropNative.
        preferences(appContext()).edit()
                .putBoolean("confirmed", true)
                .putInt("fails", 0)
                .apply();
        Log.i("ckh-update", "downloaded native library confirmed");
    }

    /**
     * Drop the downloaded library: file, SharedPreferences and, if asked, mark its hash bad.
     */
    public static void dropNative(Context ctx, String reason, boolean badHash) {
        SharedPreferences prefs = preferences(ctx);
        String path = prefs.getString("path", "");
        String hash = prefs.getString("sha256", "");
        Log.w("ckh-update", "downloaded native library dropped (" + reason + "): " + path);
        if (!path.isEmpty())
            new File(path).delete();
        // bad and max_version are not removed, so they outlive every drop.
        SharedPreferences.Editor edit = prefs.edit()
                .remove("path").remove("sha256").remove("version")
                .remove("java_api").remove("base_version").remove("apk_time")
                .remove("fails").remove("running").remove("confirmed");
        // Record a bad hash only once.
        if (badHash && !hash.isEmpty()) {
            String bad = prefs.getString("bad", "");
            // A substring test on the whole list: bad "aa" with hash "bb" becomes "aa,bb", while a
            // hash already present leaves the list as it is.
            if (bad.indexOf(hash) < 0)
                edit.putString("bad", bad.isEmpty() ? hash : bad + "," + hash);
        }
        // commit writes synchronously, so the cleared state is stored before the caller goes on.
        edit.commit();
        note = reason;
    }

    public static SharedPreferences preferences(Context ctx) {
        return ctx.getSharedPreferences("ckh_native", Context.MODE_PRIVATE);
    }
}
