package io.avm.r7;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the update-check library that org.lorvolin.port135193.Entry calls. The library is
 * not served and there is no update server here, so the check finds no update: it reads the
 * running version and logs it.
 */
public final class s {
    private s() {}

    public static void g(Activity activity) {
        String version;
        try {
            version = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("no package info", e);
        }
        Log.i("UpdateCheck", "no update server: " + version + " stays");
    }
}
