package org.lorvolin.port135193;

import android.app.Activity;
import android.util.Log;

import io.avm.r7.s;

/**
 * Public entry point. Runs the update check and logs a warning instead of
 * propagating a RuntimeException from it.
 */
public final class Entry {
    public static void show(Activity activity) {
        // Only RuntimeException is swallowed; an Error from the call still reaches the caller.
        try {
            s.g(activity);
        } catch (RuntimeException failure) {
            Log.w("AV-PORT-135193", "Update check unavailable", failure);
        }
    }
}
