package com.velrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.EngineShadow;
import standin.FolderProvider;

/** Jobs 8, 9 and 10: saves, the log folder and the frame-generation DLL. */
@RunWith(RobolectricTestRunner.class)
public class SaveTest {
    private ActivityController<VelroLorActivity> app;
    private VelroLorActivity a;
    private File home, live;

    /**
     * JUnit calls this before every test, so each test gets a new activity, a newly served home
     * folder and a live save holding "live" in slot 0.
     */
    @Before
    public void start() throws Exception {
        app = Harness.launch(Harness.launcher());
        a = app.get();
        home = new File(a.getCacheDir(), "home");
        home.mkdirs();
        FolderProvider.serve("home", home, "");
        live = new File(EngineShadow.nativeSaveDir());
        Harness.write(live, "0/game_data.sav", "live");
    }

    @After
    public void end() {
        app.pause().stop().destroy();
    }

    /**
     * A zip is written into home before a URI is made for it, so the document exists when the
     * picker is answered.
     */
    private Uri zip(String name, String... entries) throws Exception {
        Harness.zip(new File(home, name), entries);
        return FolderProvider.document("home", name);
    }

    /**
     * The last nativeSaveDone call is returned, so index 1 holds the result code and index 2 the
     * detail.
     */
    private Object[] pickSaveZip(Uri uri) {
        VelroLorActivity.pickSaveImport();
        return Harness.answer(a, uri, "nativeSaveDone");
    }

    @Test
    public void saveZipIsSwappedInFromItsShallowestSlotFolder() throws Exception {
        // The slot folder x/save/1 is shallower than x/save/old/save/2, so x/save/ is taken as the
        // save root. Each entry keeps its path below that root; for example,
        // x/save/old/save/2/game_data.sav lands at old/save/2/game_data.sav.
        Object[] done = pickSaveZip(zip("s.zip", "x/save/1/game_data.sav", "x/save/1/caption.jpg",
                "x/save/old/save/2/game_data.sav"));
        assertEquals(0, done[1]);
        // The previous live saves are moved aside into a folder next to the save folder, and its
        // name is reported as the detail.
        assertEquals("save.before-import", done[2]);
        assertEquals("x/save/1/caption.jpg", Harness.read(new File(live, "1/caption.jpg")));
        assertEquals("x/save/old/save/2/game_data.sav", Harness.read(new File(live, "old/save/2/game_data.sav")));
        assertEquals("live", Harness.read(new File(live.getParentFile(), "save.before-import/0/game_data.sav")));

        // save.before-import already exists from the first import, so the second backup gets the
        // suffix -2.
        assertEquals("save.before-import-2", pickSaveZip(zip("t.zip", "7/game_data.sav"))[2]);
        // This zip is expected to fail with code 3.
        assertEquals(3, pickSaveZip(zip("none.zip", "8/game_data.sav", "1/other.sav"))[1]);
        // An entry that climbs out with ../ gives code 4. The next line shows that slot 7 from
        // t.zip is still in place after both refused imports.
        assertEquals(4, pickSaveZip(zip("slip.zip", "s/0/game_data.sav", "s/../../../evil"))[1]);
        assertTrue(new File(live, "7/game_data.sav").exists());
        // A dismissed picker reports code 2.
        assertEquals(2, pickSaveZip(null)[1]);
    }

    /**
     * The folder picker is answered with the tree "card" through Harness.Unnamed, which lists the
     * empty file "unnamed" with no display name. The import must still succeed and find the slot
     * three folders down.
     */
    @Test
    public void saveFolderImportAndZipExport() throws Exception {
        Harness.write(home, "card/a/b/c/save/3/game_data.sav", "from folder");
        Harness.write(home, "card/a/b/c/save/3/unnamed", "");
        VelroLorActivity.pickSaveImportFolder();
        assertEquals(0, Harness.answer(a, FolderProvider.serve(Harness.Unnamed.class, "home", home, "card"),
                "nativeSaveDone")[1]);
        assertEquals("from folder", Harness.read(new File(live, "3/game_data.sav")));

        VelroLorActivity.pickSaveExport();
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
        // The export target is created first because FolderProvider.document points at an existing
        // file, as a create-document picker would.
        new File(home, "out.zip").createNewFile();
        Intent picker = Harness.answer(a, FolderProvider.document("home", "out.zip"));
        // The suggested file name starts with the game version and today's date, taken in the same
        // locale-neutral format.
        assertTrue(picker.getStringExtra(Intent.EXTRA_TITLE).startsWith("BOTW 1.6.0 save " + day));
        // The second nativeSaveDone call is wanted, because the folder import above made the first
        // one.
        Object[] done = Harness.await("nativeSaveDone", 2);
        // Export reports code 1 with the file name. The zip starts with a directory entry for the
        // slot and then holds its file, with no save/ prefix.
        assertEquals(1, done[1]);
        assertEquals("out.zip", done[2]);
        try (ZipInputStream z = new ZipInputStream(new FileInputStream(new File(home, "out.zip")))) {
            assertEquals("3/", z.getNextEntry().getName());
            assertEquals("3/game_data.sav", z.getNextEntry().getName());
            assertEquals("from folder", new String(z.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * openLog returns a raw descriptor, or a negative number while no log folder is set. The
     * FileOutputStream closes the descriptor, so every call opens the log anew.
     */
    private String writeLog(boolean keepPrevious, String text) throws Exception {
        int fd = VelroLorActivity.openLog(keepPrevious);
        if (fd < 0) return null;
        try (OutputStream out = new FileOutputStream(EngineShadow.descriptor(fd))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return Harness.read(new File(home, "logs/botwrecomp-log.txt"));
    }

    @Test
    public void logFolderIsKeptAndLogsAppendAndRotate() throws Exception {
        // No log folder has been picked yet, so openLog fails and nothing is written.
        assertEquals(null, writeLog(false, "none"));
        new File(home, "logs").mkdirs();
        VelroLorActivity.pickLogFolder();
        // The engine is told the picked folder's name, and logFolderName keeps returning it after
        // the picker closes.
        assertEquals("logs", Harness.answer(a, FolderProvider.serve("home", home, "logs"), "nativeLogFolderPicked")[1]);
        assertEquals("logs", VelroLorActivity.logFolderName());
        assertEquals("one", writeLog(false, "one"));
        // keepPrevious false appends to the existing log.
        assertEquals("onetwo", writeLog(false, "two"));
        // keepPrevious true moves the old log to botwrecomp-log-previous.txt and starts an empty
        // one.
        assertEquals("new", writeLog(true, "new"));
        assertEquals("onetwo", Harness.read(new File(home, "logs/botwrecomp-log-previous.txt")));

        VelroLorActivity.pickLogFolder();
        // Picking the root of the served tree reports "/" rather than an empty name.
        assertEquals("/", Harness.answer(a, FolderProvider.serve("home", home, ""), "nativeLogFolderPicked")[1]);
    }

    /**
     * A null content dismisses the picker without writing a file.
     */
    private Object[] importDll(String content) throws Exception {
        VelroLorActivity.pickLsfgDll();
        if (content == null) return Harness.answer(a, null, "nativeLsfgImported");
        Harness.write(home, "pick.dll", content);
        return Harness.answer(a, FolderProvider.document("home", "pick.dll"), "nativeLsfgImported");
    }

    /**
     * Only a file that starts with "MZ" is accepted. It is stored as Lossless.dll in external
     * files, and that path is reported with code 0. A file starting with "ZM" gives code 2 and
     * leaves the earlier DLL untouched, and a dismissed picker gives code 1.
     */
    @Test
    public void onlyAnMzFileIsKeptAsLosslessDll() throws Exception {
        File dll = new File(a.getExternalFilesDir(null), "Lossless.dll");
        Object[] done = importDll("MZ first");
        assertEquals(0, done[1]);
        assertEquals(dll.getAbsolutePath(), done[2]);
        assertEquals(2, importDll("ZM not a dll")[1]);
        assertEquals("MZ first", Harness.read(dll));
        assertEquals(1, importDll(null)[1]);
    }
}
