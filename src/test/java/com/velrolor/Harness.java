package com.velrolor;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import standin.EngineShadow;
import standin.FolderProvider;
import standin.OsShadow;
import trap.ExitTrap;

/** Starts the app as Android does and answers its pickers, for the tests. */
final class Harness {
    private Harness() {}

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.velrolor", VelroLorActivity.class.getName());
    }

    /** A freshly installed app: empty external files, an engine that has heard nothing. */
    static Context fresh() {
        Context app = RuntimeEnvironment.getApplication();
        // Robolectric keeps one external files folder for all tests
        delete(app.getExternalFilesDir(null));
        EngineShadow.reset();
        return app;
    }

    static ActivityController<VelroLorActivity> launch(Intent intent) {
        fresh();
        return start(intent);
    }

    /** Starts the activity in a new process of the app, as Android does. */
    static ActivityController<VelroLorActivity> start(Intent intent) {
        Context app = RuntimeEnvironment.getApplication();
        // Android points this at the installed native libraries; Robolectric leaves it unset.
        app.getApplicationInfo().nativeLibraryDir = new File(app.getDataDir(), "lib").getPath();
        // and a device has its shared storage volume
        ShadowEnvironment.addExternalDir("emulated");
        OsShadow.reset();
        return Robolectric.buildActivity(VelroLorActivity.class, intent).setup();
    }

    /** Runs the main looper for ms milliseconds. */
    static void idle(int ms) {
        for (int i = 0; i < ms / 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { return; }
        }
    }

    /** Whether r ends the process with System.exit, which is turned into an exception here. */
    @SuppressWarnings("removal")
    static boolean exits(Runnable r) {
        System.setSecurityManager(new ExitTrap());
        try {
            r.run();
            return false;
        } catch (RuntimeException e) {
            for (Throwable t = e; t != null; t = t.getCause()) if (t instanceof ExitTrap.Exit) return true;
            throw e;
        } finally {
            System.setSecurityManager(null);
        }
    }

    /** Runs the main looper until the engine has heard name (n times), and gives the last call. */
    static Object[] await(String name, int n) {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Object[]> calls = EngineShadow.calls(name);
            if (calls.size() >= n) return calls.get(n - 1);
            idle(10);
        }
        throw new AssertionError("the engine never heard " + name);
    }

    /** Answers the picker the activity opened last with uri (null: dismissed), and waits for the
     *  engine's next call named reply. */
    static Object[] answer(Activity activity, Uri uri, String reply) {
        int before = EngineShadow.calls(reply).size();
        answer(activity, uri);
        return await(reply, before + 1);
    }

    static Intent answer(Activity activity, Uri uri) {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult req = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("no picker was opened", req);
        shadowOf(activity).receiveResult(req.intent, uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                uri == null ? null : new Intent().setData(uri));
        return req.intent;
    }

    static void delete(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) delete(k);
        f.delete();
    }

    /** A zip of entries "name" (holding its name) or "name=content". */
    static File zip(File f, String... entries) throws IOException {
        f.getParentFile().mkdirs();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            for (String e : entries) {
                int eq = e.indexOf('=');
                z.putNextEntry(new ZipEntry(eq < 0 ? e : e.substring(0, eq)));
                z.write((eq < 0 ? e : e.substring(eq + 1)).getBytes(StandardCharsets.UTF_8));
            }
        }
        return f;
    }

    static File write(File root, String rel, String text) throws IOException {
        File f = new File(root, rel);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** The document storage as some providers serve it: a file called "unnamed" is listed with
     *  no display name. Served through FolderProvider.serve(Unnamed.class, ...). */
    public static class Unnamed extends FolderProvider {
        @Override
        public Cursor queryChildDocuments(String parent, String[] projection, String sortOrder)
                throws java.io.FileNotFoundException {
            Cursor c = super.queryChildDocuments(parent, projection, sortOrder);
            MatrixCursor out = new MatrixCursor(c.getColumnNames());
            int name = c.getColumnIndex(Document.COLUMN_DISPLAY_NAME);
            while (c.moveToNext()) {
                Object[] row = new Object[c.getColumnCount()];
                for (int i = 0; i < row.length; i++) row[i] = c.getString(i);
                if ("unnamed".equals(row[name])) row[name] = null;
                out.addRow(row);
            }
            return out;
        }
    }
}
