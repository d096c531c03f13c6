package com.velrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.system.Os;
import android.view.SurfaceView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 1: the launcher starts the game shell. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherIntentStartsTheGameSurface() throws Exception {
        ActivityController<VelroLorActivity> app = Harness.launch(Harness.launcher());
        VelroLorActivity a = app.get();
        try {
            assertTrue(a.getWindow().getDecorView().isShown());
            // The content view's first child must be the SurfaceView that SDLActivity.onCreate
            // puts on screen.
            assertTrue(((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0) instanceof SurfaceView);
            assertEquals("stand-in asset for the engine\n", Harness.read(new File(a.getFilesDir(), "res/readme.txt")));
            assertEquals("sha256:abc123", Harness.read(new File(a.getFilesDir(), "gen/.stamp")));
            assertEquals(new File(a.getFilesDir(), "gen").getAbsolutePath(), Os.getenv("LARECOMP_GEN_DIR"));
            // The driver variable is expected to be set, but to an empty value rather than left
            // unset.
            assertEquals("", Os.getenv("LARECOMP_VK_DRIVER"));
            assertTrue(Os.getenv("LARECOMP_APP").startsWith("1.0 (versionCode 1), "));
            assertTrue(Os.getenv("LARECOMP_BOOT_STATE").startsWith("boot count "));
            Harness.await("nativeDeviceStats", 1);
            assertEquals("Close", a.getString(R.string.driver_close));
        } finally {
            // Tearing down in finally keeps a failed assertion from leaving this activity alive
            // into the next test.
            app.pause().stop().destroy();
        }
    }

    @Test
    public void envExtraSetsVariablesAndRecentsKeepsOnlyItsList() throws Exception {
        // fresh() is called by hand, and start() used below instead of launch(), because launch()
        // would wipe external files again and delete the game library written here.
        File ext = Harness.fresh().getExternalFilesDir(null);
        Harness.write(ext, "extracted/botwgame.so", "game library");
        // The extra is split on spaces into name=value pairs, and the comma in "1,2" stays part of
        // A's value. LARECOMP_EXPORT_GAMELIB=1 copies extracted/botwgame.so next to it as
        // botwgame-export.so.
        Harness.start(Harness.launcher().putExtra("env", "A=1,2 B=x LARECOMP_EXPORT_GAMELIB=1")).pause().stop().destroy();
        assertEquals("1,2", Os.getenv("A"));
        assertEquals("x", Os.getenv("B"));
        assertEquals("game library", Harness.read(new File(ext, "botwgame-export.so")));

        Harness.launch(Harness.launcher().putExtra("env", "C=1 LARECOMP_DATA_ROOT=/d")
                .addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)).pause().stop().destroy();
        // C stays unset although A and B from the earlier start remain in the process environment.
        assertNull(Os.getenv("C"));
        assertEquals("/d", Os.getenv("LARECOMP_DATA_ROOT"));
    }
}
