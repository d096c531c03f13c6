/*
 * Exercises the GPU driver handling of VelroLorActivity under Robolectric: picking a driver
 * through the engine's picker, the system-driver and pick-driver shortcuts, unpacking the kept
 * pick at launch, and the blocking driver error dialog. Test files are written into a cache "home"
 * folder and served as documents, and picks land in the external "drivers" folder. Each launch's
 * chosen library is read back from the LARECOMP_VK_DRIVER environment variable. JUnit builds a new
 * instance per test, so the field initialisers reset the external folder and the engine record
 * before every test.
 */
package com.velrolor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.system.Os;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.FolderProvider;

/** Jobs 2, 6 and 7: the driver pick, the two driver shortcuts, the launch unpack and the error dialog. */
@RunWith(RobolectricTestRunner.class)
public class DriverTest {
    /**
     * Content that starts with the ELF magic bytes, which the pick check accepts as a library; the
     * "fake.so" case shows that plain text is refused.
     */
    private static final String ELF = "\u007fELF library";

    /**
     * Harness.fresh deletes the external files folder and resets the recorded engine calls, so no
     * pick from an earlier test survives.
     */
    private Context ctx = Harness.fresh();
    private File home = new File(ctx.getCacheDir(), "home");
    /**
     * Where a pick's one checked copy is kept; the tests list, write and delete it directly.
     */
    private File picks = new File(ctx.getExternalFilesDir(null), "drivers");
    /**
     * Set only by the first test, because enginePick answers the picker that this activity opened.
     */
    private VelroLorActivity engine;

    /** A file served as a picker gives it: name=content, or a zip of entries for a .zip. */
    private Uri file(String name, String... zipEntries) throws Exception {
        // "name=content" makes a plain file, while a name followed by entries makes a zip whose
        // entries each hold their own name, e.g. file("turnip.zip", "libvulkan_freedreno.so").
        if (zipEntries.length > 0) Harness.zip(new File(home, name), zipEntries);
        else Harness.write(home, name.substring(0, name.indexOf('=')), name.substring(name.indexOf('=') + 1));
        FolderProvider.serve("home", home, "");
        // The document is served without the "=content" part, so "adreno.so=..." is listed as
        // "adreno.so".
        return FolderProvider.document("home", name.replaceAll("=.*", ""));
    }

    /**
     * Opens the engine's pick request and answers it with uri; element 1 of the next
     * nativeDriverPicked call is the kept file name, or "" when the pick was refused.
     */
    private String enginePick(Uri uri) {
        VelroLorActivity.pickDriver();
        return (String) Harness.answer(engine, uri, "nativeDriverPicked")[1];
    }

    @Test
    public void engineDriverPickKeepsOneCheckedCopy() throws Exception {
        ActivityController<VelroLorActivity> app = Harness.start(Harness.launcher());
        engine = app.get();
        // A zip package is kept under its own name.
        assertEquals("turnip.zip", enginePick(file("turnip.zip", "libvulkan_freedreno.so")));
        assertEquals("adreno.so", enginePick(file("adreno.so=" + ELF)));
        // The later .so pick replaced the zip, so only one copy is left in the folder.
        assertArrayEquals(new String[] { "adreno.so" }, picks.list());
        // A valid library without a .so name is refused, as is a .so without the ELF header, and
        // the refused file is not kept.
        assertEquals("", enginePick(file("driver.txt=" + ELF)));
        assertEquals("", enginePick(file("fake.so=not a library")));
        assertFalse(new File(picks, "fake.so").exists());

        // A copy written outside the picker must go too; "-" arrives as the fifth
        // nativeDriverPicked call because the four picks above came first.
        Harness.write(picks, "kept.so", ELF);
        VelroLorActivity.useSystemDriver();
        assertEquals("-", Harness.await("nativeDriverPicked", 5)[1]);
        assertFalse(picks.exists());
        // The unpacked copy under internal files is removed as well.
        assertFalse(new File(ctx.getFilesDir(), "drivers").exists());
        app.pause().stop().destroy();
    }

    /**
     * Runs a whole launch as a new process and reads back the driver path it exported; "" means no
     * custom driver.
     */
    private String launchDriver(Intent intent) {
        Harness.start(intent).pause().stop().destroy();
        return Os.getenv("LARECOMP_VK_DRIVER");
    }

    @Test
    public void launchUnpacksThePickOnceAndChoosesItsLibrary() throws Exception {
        File unpacked = new File(ctx.getFilesDir(), "drivers/turnip");
        // meta.json names the library; only its file name is kept, so lib/libmain_gpu.so is
        // unpacked flat as libmain_gpu.so.
        Harness.zip(new File(picks, "turnip.zip"), "meta.json={\"libraryName\":\"lib/libmain_gpu.so\"}",
                "lib/libmain_gpu.so", "lib/libvulkan_x.so", "lib/libz.so");
        assertEquals(new File(unpacked, "libmain_gpu.so").getPath(), launchDriver(Harness.launcher()));
        // The .source marker records which pick was unpacked, so a later launch can tell whether
        // the zip changed.
        assertTrue(new File(unpacked, ".source").exists());
        // The same pick is not unpacked again.
        Harness.write(unpacked, "libmain_gpu.so", "kept");
        // Because the overwritten library still reads "kept" afterwards, the second launch reused
        // the folder instead of unpacking again.
        launchDriver(Harness.launcher());
        assertEquals("kept", Harness.read(new File(unpacked, "libmain_gpu.so")));

        // A changed pick is: without meta.json a *vulkan*.so wins, else the last .so.
        Harness.zip(new File(picks, "turnip.zip"), "a.so", "libvulkan_adreno.so", "z.so");
        // Rewriting turnip.zip counts as a changed pick; with no meta.json the entry with "vulkan"
        // in its name wins over a.so and z.so.
        assertEquals(new File(unpacked, "libvulkan_adreno.so").getPath(), launchDriver(Harness.launcher()));
        Harness.zip(new File(picks, "turnip.zip"), "a.so", "b.so", "readme.txt");
        // With no vulkan entry the last .so in the zip, b.so, is chosen and readme.txt is ignored.
        assertEquals(new File(unpacked, "b.so").getPath(), launchDriver(Harness.launcher()));

        Harness.delete(picks);
        Harness.write(picks, "mesa.so", ELF);
        // A plain .so pick is used as it is: the exported path leads to a file holding the picked
        // content.
        assertEquals(ELF, Harness.read(new File(launchDriver(Harness.launcher()))));
    }

    @Test
    public void systemDriverShortcutDropsTheCustomDriver() throws Exception {
        // The launcher intent with the SYSTEM_DRIVER action, as the shortcut sends it.
        Intent shortcut = Harness.launcher().setAction(VelroLorActivity.SYSTEM_DRIVER);
        Harness.write(picks, "mesa.so", ELF);
        // Launching through the shortcut exports no driver and deletes the kept pick.
        assertEquals("", launchDriver(shortcut));
        assertFalse(new File(picks, "mesa.so").exists());

        Harness.write(picks, "mesa.so", ELF);
        ActivityController<VelroLorActivity> app = Harness.start(Harness.launcher());
        assertNotEquals("", Os.getenv("LARECOMP_VK_DRIVER"));
        // Delivered to a running activity that already loaded a custom driver, the shortcut
        // deletes the pick, ends the process and restarts the app with FLAG_ACTIVITY_CLEAR_TASK.
        assertTrue(Harness.exits(() -> app.newIntent(shortcut)));
        assertFalse(new File(picks, "mesa.so").exists());
        Intent relaunch = shadowOf(app.get()).getNextStartedActivity();
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void pickDriverShortcutInstallsAndReopensOrSaysWhy() throws Exception {
        // A .zip that is not a package is refused with a toast; the loop waits up to 5 seconds
        // (500 × 10 ms) for the activity to finish by itself.
        DriverPickActivity bad = Robolectric.buildActivity(DriverPickActivity.class).setup().get();
        Harness.answer(bad, file("notes.zip=plain text"));
        for (int i = 0; i < 500 && !bad.isFinishing(); i++) Harness.idle(10);
        assertEquals(ctx.getString(R.string.driver_not_a_package), ShadowToast.getTextOfLatestToast());
        assertTrue(bad.isFinishing());

        DriverPickActivity dismissed = Robolectric.buildActivity(DriverPickActivity.class).setup().get();
        // A dismissed picker finishes the activity without any wait.
        Harness.answer(dismissed, null);
        assertTrue(dismissed.isFinishing());

        DriverPickActivity good = Robolectric.buildActivity(DriverPickActivity.class).setup().get();
        Uri zip = file("turnip.zip", "libvulkan_freedreno.so");
        // A valid package is installed into the picks folder, and the process ends after
        // VelroLorActivity is started so the app reopens with it.
        assertTrue(Harness.exits(() -> { Harness.answer(good, zip); Harness.idle(5000); }));
        assertTrue(new File(picks, "turnip.zip").exists());
        assertEquals(VelroLorActivity.class.getName(),
                shadowOf(good).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The error dialog is raised from another thread, so this polls the main looper for up to 3
     * seconds for a showing dialog other than before.
     */
    private AlertDialog awaitDialog(AlertDialog before) {
        for (int i = 0; i < 300; i++) {
            Harness.idle(10);
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (d != null && d != before && d.isShowing()) return d;
        }
        throw new AssertionError("no dialog");
    }

    @Test
    public void driverErrorDialogBlocksUntilCloseAndRecoversWithAPick() throws Exception {
        ActivityController<VelroLorActivity> app = Harness.start(Harness.launcher());
        VelroLorActivity a = app.get();
        // driverErrorDialog blocks its caller, so it runs on its own daemon thread, which cannot
        // keep the JVM alive if the test fails.
        Thread engine = new Thread(() -> VelroLorActivity.driverErrorDialog("vkCreateDevice failed"));
        engine.setDaemon(true);
        engine.start();
        AlertDialog first = awaitDialog(null);
        assertEquals(a.getString(R.string.driver_error_intro) + "\nvkCreateDevice failed",
                shadowOf(first).getMessage().toString());
        // With no kept pick the neutral button is hidden; the mesa.so case below shows it.
        assertNotEquals(View.VISIBLE, first.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());

        // The positive button opens the driver picker; a bad package brings the dialog back with
        // the refusal appended, while the caller stays blocked.
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.answer(a, file("bad.zip=plain"));
        AlertDialog again = awaitDialog(first);
        assertTrue(shadowOf(again).getMessage().toString().endsWith(a.getString(R.string.driver_not_a_package)));
        assertTrue(engine.isAlive());
        // The negative button closes the dialog and releases the blocked thread, which must end
        // within 2 seconds.
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Harness.idle(100);
        engine.join(2000);
        assertFalse(engine.isAlive());

        Harness.write(picks, "mesa.so", ELF);
        new Thread(() -> VelroLorActivity.driverErrorDialog("lost")).start();
        AlertDialog kept = awaitDialog(again);
        // A kept pick makes the neutral button visible.
        assertEquals(View.VISIBLE, kept.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        kept.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Uri good = file("turnip.zip", "libvulkan_freedreno.so");
        // A valid package picked from the dialog is installed and ends the process, as the
        // shortcut does.
        assertTrue(Harness.exits(() -> { Harness.answer(a, good); Harness.idle(5000); }));
    }
}
