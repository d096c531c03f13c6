/*
 * Tests importing game files, DLC and mods from a picked document tree. Files are written under a
 * cache "home" folder and served as a tree through FolderProvider, and Harness answers the picker
 * with it. Each import reports a result code to the engine, read as element 1 of the matching done
 * call. The in-place pickers need all-files access, which the tests switch through the app op.
 * With that access, a tree on shared storage is linked instead of copied.
 */
package com.velrolor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.EngineShadow;
import standin.FolderProvider;

/** Jobs 3, 4 and 5: game files, DLC and mods picked as a document tree. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    private ActivityController<VelroLorActivity> app;
    private VelroLorActivity a;
    /**
     * Folder the test trees are written into before they are served as documents.
     */
    private File home;

    @Before
    public void start() {
        app = Harness.launch(Harness.launcher());
        a = app.get();
        home = new File(a.getCacheDir(), "home");
    }

    @After
    public void end() {
        app.pause().stop().destroy();
    }

    /**
     * Writes the exefs pair the import looks for; head begins main's content, so "NSO0" gives a
     * main the engine accepts and "ELF" one it does not know.
     */
    private void game(String dir, String head) throws Exception {
        Harness.write(home, dir + "/exefs/main", head + "-code");
        Harness.write(home, dir + "/exefs/main.npdm", "npdm");
    }

    /**
     * Loose game data: the version file that the engine checks and one pack file.
     */
    private void data(String dir) throws Exception {
        Harness.write(home, dir + "/System/Version.txt", "1.6.0\n");
        Harness.write(home, dir + "/Pack/Bootup.pack", "pack-data");
    }

    /**
     * Opens the game folder picker, answers it with the tree served at rel and returns the import
     * code.
     */
    private int importGame(String rel) {
        VelroLorActivity.pickGameFolder();
        return (Integer) Harness.answer(a, FolderProvider.serve("home", home, rel), "nativeImportDone")[1];
    }

    /** Grants or withholds all-files access: the settings page sets this app op, and here
     *  Robolectric's AppOpsManager shadow sets it. */
    private void allFiles(int mode) {
        // The mode is set for this app's own uid and package, which the all-files check looks up.
        shadowOf(a.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE,
                a.getApplicationInfo().uid, a.getPackageName(), mode);
    }

    @Test
    public void gameFilesAreCopiedAndTheDataIsBuiltThroughOpenRomfsFile() throws Exception {
        // The game lies below the picked "Games" folder, with exefs one folder down in exefs-root
        // and the data in romfs.
        game("Games/BOTW/exefs-root", "NSO0");
        data("Games/BOTW/romfs");
        Harness.write(home, "Games/BOTW/botwgame.so", "lib");
        Harness.write(home, "Games/BOTW/botwgame.so.id", "id");
        Harness.write(home, "Games/BOTW/botwgame.so.game", "160\n");
        // a file the provider lists with no name is left out of the copy
        Harness.write(home, "Games/BOTW/exefs-root/exefs/unnamed", "");

        VelroLorActivity.pickGameFolder();
        // Served through Harness.Unnamed, so the empty file called "unnamed" is listed with no
        // display name.
        Uri games = FolderProvider.serve(Harness.Unnamed.class, "home", home, "Games");
        assertEquals(0, Harness.answer(a, games, "nativeImportDone")[1]);
        // Element 3 of nativeImportBegin is the destination folder.
        File dest = new File((String) EngineShadow.calls("nativeImportBegin").get(0)[3]);
        assertEquals("NSO0-code", Harness.read(new File(dest, "exefs/main")));
        assertEquals("npdm", Harness.read(new File(dest, "exefs/main.npdm")));
        assertEquals("lib", Harness.read(new File(dest, "botwgame.so")));
        Object[] build = EngineShadow.calls("nativeBuildRomfs").get(0);
        // Loose data goes to nativeBuildRomfs as relative paths with their sizes: Bootup.pack is 9
        // bytes and Version.txt 6.
        assertArrayEquals(new String[] { "Pack/Bootup.pack", "System/Version.txt" }, (String[]) build[1]);
        assertArrayEquals(new long[] { 9, 6 }, (long[]) build[2]);
        // The content of Version.txt is handed to nativeCheckRomfs as element 3.
        assertEquals("1.6.0\n", EngineShadow.calls("nativeCheckRomfs").get(0)[3]);
        Object[] progress = Harness.await("nativeImportProgress", 1);
        assertEquals(13L, progress[1]);
        assertEquals(28L, progress[2]);
    }

    @Test
    public void romfsImageIsCopiedAndInPlaceWritesLinks() throws Exception {
        game("Image", "NSO0");
        Harness.write(home, "Image/romfs.bin", "image-bytes");
        // A romfs.bin image is copied whole instead of being built from loose files.
        assertEquals(0, importGame("Image"));
        File dest = new File((String) EngineShadow.calls("nativeImportBegin").get(0)[3]);
        assertEquals("image-bytes", Harness.read(new File(dest, "romfs.bin")));
        // nativeImageLoose receives 11, the length of "image-bytes".
        assertEquals(11, EngineShadow.calls("nativeImageLoose").get(0)[1]);

        // Without all-files access the settings page opens and the pick stops with 5.
        allFiles(AppOpsManager.MODE_ERRORED);
        VelroLorActivity.pickGameFolderInPlace();
        // The refused pick is the second nativeImportDone, with code 5, and a detail message
        // follows it.
        assertEquals(5, Harness.await("nativeImportDone", 2)[1]);
        Harness.await("nativeImportDetail", 1);
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                shadowOf(a).getNextStartedActivity().getAction());

        // With it, a tree on the phone's storage is used where it is.
        allFiles(AppOpsManager.MODE_ALLOWED);
        // Shared storage as Robolectric sets it up, served below as the "primary" volume.
        File storage = Environment.getExternalStorageDirectory();
        File games = new File(storage, "Games");
        Harness.write(games, "exefs/main", "NSO0");
        Harness.write(games, "exefs/main.npdm", "npdm");
        Harness.write(games, "romfs/System/Version.txt", "1.6.0");
        Harness.write(games, "romfs/Pack/Bootup.pack", "pack");
        VelroLorActivity.pickGameFolderInPlace();
        assertEquals(0, Harness.answer(a, FolderProvider.serve("primary", storage, "Games"), "nativeImportDone")[1]);
        // romfs.link, holding the romfs path and a newline, is written into the same destination
        // as the first import, and nothing is built.
        assertEquals(new File(games, "romfs").getPath() + "\n", Harness.read(new File(dest, "romfs.link")));
        assertEquals(0, EngineShadow.calls("nativeBuildRomfs").size());
    }

    @Test
    public void gameImportErrorCodes() throws Exception {
        // exefs five levels below the pick is past the search: nothing found.
        game("a/b/c/d/e", "NSO0");
        // The data folder alone does not make a game, so the pick ends with code 2.
        data("a/data");
        assertEquals(2, importGame("a"));
        // Package files seen on the way.
        Harness.write(home, "p/game.nsp", "nsp");
        // A package file gives code 3.
        assertEquals(3, importGame("p"));
        // A main the engine does not know.
        game("v", "ELF");
        data("v/romfs");
        // An unknown main gives code 4.
        assertEquals(4, importGame("v"));
        // Game data the engine rejects: an empty Pack.
        game("r", "NSO0");
        Harness.write(home, "r/romfs/System/Version.txt", "1.6.0");
        new File(home, "r/romfs/Pack").mkdirs();
        // Code 6.
        assertEquals(6, importGame("r"));
        // The picker dismissed.
        VelroLorActivity.pickGameFolder();
        // A dismissed picker gives code 1.
        assertEquals(1, Harness.answer(a, null, "nativeImportDone")[1]);
    }

    /**
     * Answers the DLC picker and returns the whole nativeDlcDone call.
     */
    private Object[] importDlc(Uri tree) {
        VelroLorActivity.pickDlcFolder();
        return Harness.answer(a, tree, "nativeDlcDone");
    }

    @Test
    public void dlcIsFoundAndBuilt() throws Exception {
        Harness.write(home, "dlc/0100/System/AocVersion.txt", "3.0");
        Harness.write(home, "dlc/0100/Pack/AocMainField.pack", "aoc");
        // DLC one folder below the pick is found and built.
        Object[] done = importDlc(FolderProvider.serve("home", home, "dlc"));
        assertEquals(0, done[1]);
        assertEquals("2", done[2]);
        // nativeBuildDlc receives the sizes 3 and 3 of the two files.
        assertArrayEquals(new long[] { 3, 3 }, (long[]) EngineShadow.calls("nativeBuildDlc").get(0)[2]);

        Harness.write(home, "ballad/System/AocVersion.txt", "3.0");
        // DLC codes differ from the game codes: a version file without Pack gives 5, an empty
        // folder 3 and a dismissed picker 2.
        assertEquals(5, importDlc(FolderProvider.serve("home", home, "ballad"))[1]);
        new File(home, "empty").mkdirs();
        assertEquals(3, importDlc(FolderProvider.serve("home", home, "empty"))[1]);
        assertEquals(2, importDlc(null)[1]);
    }

    /**
     * inPlace chooses importModInPlace; the reply is a "code|name" string.
     */
    private String importMod(Uri tree, boolean inPlace, File mods) {
        if (inPlace) VelroLorActivity.importModInPlace(mods.getPath());
        else VelroLorActivity.importMod(mods.getPath());
        return (String) Harness.answer(a, tree, "nativeModImportDone")[1];
    }

    @Test
    public void modsAreCopiedUnderACleanNameOrLinkedInPlace() throws Exception {
        File mods = new File(a.getFilesDir(), "mods");
        Harness.write(home, "m/x/My Mod: v2!/romfs/Actor/a.bin", "a");
        Harness.write(home, "m/x/My Mod: v2!/exefs/patch.ips", "ips");
        Harness.write(home, "m/x/My Mod: v2!/info.txt", "about");
        Harness.write(home, "m/x/My Mod: v2!/notes.md", "left out");
        // The mod is found two folders below the pick and its name is cleaned, with ':' and '!'
        // turned into '_' and spaces kept.
        assertEquals("1|My Mod_ v2_", importMod(FolderProvider.serve("home", home, "m"), false, mods));
        File mod = new File(mods, "My Mod_ v2_");
        assertEquals("a", Harness.read(new File(mod, "romfs/Actor/a.bin")));
        assertEquals("ips", Harness.read(new File(mod, "exefs/patch.ips")));
        assertEquals("about", Harness.read(new File(mod, "info.txt")));
        // Only romfs, exefs and info.txt are copied, and the ".import-" working folder is gone
        // afterwards.
        assertFalse(new File(mod, "notes.md").exists());
        assertFalse(new File(mods, ".import-My Mod_ v2_").exists());

        // romfs four levels below the pick is past the search.
        Harness.write(home, "deep/a/b/c/d/romfs/x", "x");
        // "0|" means nothing was found, and a dismissed picker gives "2|".
        assertTrue(importMod(FolderProvider.serve("home", home, "deep"), false, mods).startsWith("0|"));
        assertEquals("2|", importMod(null, false, mods));

        allFiles(AppOpsManager.MODE_ALLOWED);
        File storage = Environment.getExternalStorageDirectory();
        Harness.write(storage, "Mods/Linked/romfs/x", "x");
        // In place, the mod is linked through Linked.link, which holds its path on shared storage
        // and a newline.
        assertEquals("1|Linked", importMod(FolderProvider.serve("primary", storage, "Mods"), true, mods));
        assertEquals(new File(storage, "Mods/Linked").getPath() + "\n", Harness.read(new File(mods, "Linked.link")));
    }
}
