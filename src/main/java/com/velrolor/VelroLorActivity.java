/*
 * Runs the game inside an SDL activity and connects it to Android services for native code. Before
 * SDL starts, onCreate unpacks bundled assets, syncs the game library, unpacks any picked Vulkan
 * driver and exports settings as environment variables. Native code calls the static methods,
 * which reach this instance through the static self field, to open system pickers.
 * onActivityResult sends each result by request code to a worker thread, and the work reports back
 * through the native*Done callbacks. Imports of game files, DLC, saves, mods and drivers walk
 * document trees with children and named, and device stats go to native once a second while the
 * activity is resumed.
 */
package com.velrolor;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;
import android.view.Display;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.libsdl.app.SDLActivity;

/**
 * Many static methods dereference self without a check, so they rely on onCreate having run.
 * maxRefreshRate, setMulticastLock, setWifiLock, vibrateDevice and driverErrorDialog return early
 * while self is null.
 */
public class VelroLorActivity extends SDLActivity {

    private static final String TAG = "VelroLor";
    /**
     * Written once in onCreate and read by the static methods that native calls from its own
     * threads.
     */
    private static VelroLorActivity self;
    /**
     * Static, so it survives a recreated activity within the same process; bootState() fills it on
     * first use and returns it afterwards.
     */
    private static String bootState;

    @Override
    protected String[] getLibraries() {
        return new String[] { "SDL3", "shaderc_shared", "main" };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every setup step shares this one try. An IOException or ErrnoException from any step
        // logs and skips the steps after it, but the activity still goes on to start SDL.
        try {
            // unpack the bundled res assets
            File res = new File(getFilesDir(), "res");
            // copyAssets copies the files listed directly under the res asset folder on every
            // launch, overwriting the copies already there.
            copyAssets("res", res);
            // keep the game library in res in step with the extracted one
            File ext = new File(getExternalFilesDir(null), "extracted");
            // The copy in external files is the source. When it is absent, nothing is copied and
            // res keeps whatever library it already has.
            copyIfChanged(new File(ext, "botwgame.so"), new File(res, "botwgame.so"));
            copyIfChanged(new File(ext, "botwgame.so.id"), new File(res, "botwgame.so.id"));
            // The third argument is overwrite = true, so a value already in the process
            // environment is replaced.
            Os.setenv("LARECOMP_NATIVE_LIB_DIR", getApplicationInfo().nativeLibraryDir, true);
            // app version and device, how the previous process ended, and
            // whether the system rebooted since: for the log
            Os.setenv("LARECOMP_APP", appLine(), true);
            // lastExit() gives "" when the system has no exit record or the lookup fails, so the
            // variable is then set to an empty string.
            Os.setenv("LARECOMP_LAST_EXIT", lastExit(), true);
            Os.setenv("LARECOMP_BOOT_STATE", bootState(), true);
            // the game code builder, unpacked from the assets
            File gen = new File(getFilesDir(), "gen");
            // It runs before LARECOMP_GEN_DIR is set. If unpacking throws, that variable and every
            // variable set after it stay unset for this launch.
            unpackGen(gen);
            Os.setenv("LARECOMP_GEN_DIR", gen.getAbsolutePath(), true);
            // the SYSTEM_DRIVER shortcut drops the custom driver before it is loaded
            // (not on a relaunch from recents, which hands back the old shortcut intent)
            if (getIntent() != null && SYSTEM_DRIVER.equals(getIntent().getAction())
                    && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) dropCustomDriver();
            // a hand-picked driver, if there is one
            File vk = customDriver();
            // An empty value tells native there is no custom driver. customDriver runs after the
            // shortcut check, so a driver the shortcut just dropped is not unpacked again.
            Os.setenv("LARECOMP_VK_DRIVER", vk != null ? vk.getAbsolutePath() : "", true);
            // a shortcut carries its environment variables in the "env" extra
            String env = getIntent() != null ? getIntent().getStringExtra("env") : null;
            // relaunched from recents: only the variables in KEEP_FROM_RECENTS
            // are applied again
            boolean redone = getIntent() != null
                    && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
            // Example: env "A=1,2 B=x" splits into the tokens "A=1", "2" and "B=x". "2" has no
            // '=', so A becomes "1,2", and then B becomes "x". "A=1 2" gives the same "1,2",
            // because whitespace also separates tokens.
            if (env != null) {
                // NAME=value tokens separated by commas or whitespace; a token
                // without '=' continues the previous value after a comma
                String cur = null, val = null;
                // An empty or blank extra splits into one empty token with no '='. Nothing is
                // pending at that point, so no variable is set.
                for (String tok : env.trim().split("[,\\s]+")) {
                    int eq = tok.indexOf('=');
                    // eq > 0 needs a non-empty name. A token such as "=x" is treated as a
                    // continuation of the previous value, or is dropped when no name came before
                    // it.
                    if (eq > 0) {
                        // A variable is written only once its value is complete, that is when the
                        // next name starts. A name given twice is set twice, and the later value
                        // stays.
                        if (cur != null && (!redone || KEEP_FROM_RECENTS.contains(cur)))
                            Os.setenv(cur, val, true);
                        cur = tok.substring(0, eq);
                        val = tok.substring(eq + 1);
                    } else if (cur != null) {
                        val = val + "," + tok;
                    }
                }
                // The variable still pending when the tokens run out.
                if (cur != null && (!redone || KEEP_FROM_RECENTS.contains(cur)))
                    Os.setenv(cur, val, true);
                // copy the unpacked game library out to the app's external files
                if (env.contains("LARECOMP_EXPORT_GAMELIB")) {
                    File lib = new File(res, "botwgame.so");
                    if (lib.exists()) try (InputStream in = new FileInputStream(lib)) {
                        // The copy is taken from res after the sync above, so the exported file is
                        // the library this launch uses.
                        copy(in, new File(getExternalFilesDir(null), "botwgame-export.so"));
                    }
                }
            }
        } catch (IOException | ErrnoException e) {
            Log.e(TAG, "setup: " + e);
        }
        // Set before super.onCreate, so native code started by SDL can call the static methods
        // that use self.
        self = this;
        // show over the lock screen and turn the screen on
        setShowWhenLocked(true);
        setTurnScreenOn(true);
        // SDL loads the native libraries here, after every environment variable above has been
        // set.
        super.onCreate(savedInstanceState);
        setWindowStyle(true);
        watchMap = new WatchMapServer(this);
        // showSettings is posted to the main looper, so it runs after onCreate and SDL's setup
        // have returned.
        if (getIntent() != null && WatchMapServer.ACTION.equals(getIntent().getAction()))
            stats.post(() -> watchMap.showSettings());
    }

    // device stats go to native once a second while the activity is resumed
    private final android.os.Handler stats = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Each run reposts itself one second later. onResume starts the loop with a single post, and
     * onPause's removeCallbacks ends it.
     */
    private final Runnable report = new Runnable() { public void run() {
        reportDeviceStats();
        stats.postDelayed(this, 1000);
    }};

    private WatchMapServer watchMap;

    @Override
    protected void onResume() {
        super.onResume();
        // Posted rather than called, so the first report runs after onResume returns. With onPause
        // removing it, only one loop is pending through a normal resume/pause cycle.
        stats.post(report);
        if (watchMap!=null) watchMap.resume();
    }

    @Override
    protected void onPause() {
        // The loop is stopped before SDL's onPause, so no report is posted while the activity is
        // pausing.
        stats.removeCallbacks(report);
        if (watchMap!=null) watchMap.pause();
        super.onPause();
    }

    /**
     * Reads battery and thermal figures and passes them to native. A reading that is unavailable
     * goes as -1, and power as 0. Any Throwable is logged and the report is skipped.
     */
    private void reportDeviceStats() {
        try {
            // the sticky battery broadcast: temperature in tenths of a
            // degree, voltage in millivolts
            Intent battery = registerReceiver(null,
                    new android.content.IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // Sentinels: -1 means unknown for temperature, percentage and plug state, and 0 W for
            // power when there is no battery broadcast.
            float battTemp = -1, battPct = -1, battWatt = 0;
            int plugged = -1;
            if (battery != null) {
                // Example: 312 becomes 31.2 °C. A missing extra gives the default -10, which
                // becomes -1, the same as the unknown sentinel.
                battTemp = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -10) / 10f;
                plugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Example: level 45 with scale 50 gives 90%. A negative level or a non-positive
                // scale leaves -1.
                if (level>=0 && scale>0) battPct = 100f*level/scale;
                // current in microamps, signed differently across kernels,
                // so its magnitude; power = uA * mV / 1e9
                int volts = battery.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
                BatteryManager bm = getSystemService(BatteryManager.class);
                long microamps = bm!=null ? Math.abs(bm.getLongProperty(
                        BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)) : 0;
                // small values are taken as milliamps
                if (microamps>0 && microamps<20000) microamps *= 1000;
                // Example: 1,500,000 µA × 3,850 mV / 1e9 = 5.775 W. A reading of 1,500 is first
                // taken as mA and becomes 1,500,000 µA.
                battWatt = microamps*(float)volts/1000000000f;
            }
            PowerManager pm = getSystemService(PowerManager.class);
            int status = -1;
            float headroom = -1;
            if (pm!=null) {
                status = pm.getCurrentThermalStatus();
                // NaN when there is no forecast
                float ahead = pm.getThermalHeadroom(10);
                // The forecast asks for 10 seconds ahead. NaN is mapped to -1, so native sees one
                // sentinel for "no value".
                headroom = Float.isNaN(ahead) ? -1 : ahead;
            }
            // The argument order must match the native signature: temperature, percentage, watts,
            // thermal status, headroom, plug state.
            nativeDeviceStats(battTemp, battPct, battWatt, status, headroom, plugged);
        } catch (Throwable t) {
            // diagnostics must never take down the app they observe
            Log.w(TAG, "device stats: " + t);
        }
    }

    /**
     * Unpack the game-code builder from the assets when it is missing or
     * differs from the bundled one: a stamp file holds the identity of what
     * is there.
     */
    private void unpackGen(File dir) throws IOException {
        // No entries under gen means this build carries no builder. The method returns before
        // anything on disk is touched.
        String[] entries = getAssets().list("gen");
        if (entries == null || entries.length == 0) return; // not a game-code build

        String stamp;
        try (InputStream in = getAssets().open("gen.id")) {
            // The stamp is the text of gen.id, trimmed and prefixed "sha256:". It changes only
            // when the bundled builder changes.
            stamp = "sha256:" + new String(readAll(in), StandardCharsets.US_ASCII).trim();
        } catch (IOException ignored) {
            // no gen.id: the install time stands in for it
            try {
                // Without gen.id, the app's last update time is used instead, so the builder is
                // unpacked again after each app update.
                stamp = "install:" + getPackageManager()
                        .getPackageInfo(getPackageName(), 0).lastUpdateTime;
            } catch (Exception e) {
                throw new IOException("Could not identify the bundled game builder", e);
            }
        }

        File stampFile = new File(dir, ".stamp");
        // The builder is reused only when the stamp file exists and its text is exactly this
        // stamp.
        if (stampFile.exists() && stamp.equals(readSmall(stampFile))) return;

        // The old tree is deleted first, so files no longer in the assets do not stay behind.
        deleteTree(dir);
        copyAssetTree("gen", dir);
        // Write the stamp last, so a builder only unpacked part way is not
        // trusted
        try (OutputStream out = new FileOutputStream(stampFile)) {
            // getBytes and readSmall both use the default charset, so the stamp written here
            // matches the one read at the next launch.
            out.write(stamp.getBytes());
        }
        Log.i(TAG, "unpacked the game code builder to " + dir);
    }

    /**
     * AssetManager.list returns an empty list for a file, so a leaf is opened as a file. If
     * opening fails, it is taken as an empty directory. Non-empty directories are walked
     * recursively, mirroring assetPath under dir.
     */
    private void copyAssetTree(String assetPath, File dir) throws IOException {
        AssetManager am = getAssets();
        String[] names = am.list(assetPath);
        if (names == null || names.length == 0) {
            try (InputStream in = am.open(assetPath)) {
                // At the top level, a single-file asset's parent folder may not exist yet. Deeper
                // down, the parent was made by the loop below.
                dir.getParentFile().mkdirs();
                copy(in, dir);
            } catch (IOException notAFile) {
                // an empty asset directory
                dir.mkdirs();
            }
            return;
        }
        dir.mkdirs();
        for (String n : names) copyAssetTree(assetPath + "/" + n, new File(dir, n));
    }

    /**
     * Start the game code build service, asking for the notification
     * permission first on Android 13 and later.
     */
    public static void buildServiceStart() {
        // The permission request is posted to the UI thread and not awaited. The service starts at
        // once, whatever the user answers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && self.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED)
            self.runOnUiThread(() -> self.requestPermissions(new String[] {
                    android.Manifest.permission.POST_NOTIFICATIONS }, 19531));
        BuildService.start(self);
    }

    /** And stop it, when the build has ended either way. */
    public static void buildServiceStop() {
        BuildService.stop(self);
    }

    /** Report the build's progress to the service: per mille, -1 when unknown. */
    public static void buildServiceProgress(int permille) {
        // Example: 537‰ becomes 53%. Any negative value is sent as -1.
        BuildService.progress(self, permille < 0 ? -1 : permille / 10);
    }

    /**
     * These codes tell onActivityResult which picker answered, so they must stay distinct from one
     * another and from codes SDL handles.
     */
    private static final int REQ_GAME = 19521;
    private static final int REQ_DRIVER = 19522;
    private static final int REQ_DRIVER_RECOVER = 19528; // from the driver error dialog
    private static final int REQ_SAVE_IN = 19529;
    private static final int REQ_SAVE_OUT = 19530;
    private static final int REQ_SAVE_IN_TREE = 19532;
    private static final int REQ_MOD = 19526;
    // the folder the log files go to
    private static final int REQ_LOG = 19527;
    // the Lossless.dll to import
    private static final int REQ_LSFG = 19534;
    /**
     * Volatile because they are written on the calling thread and read on the import worker
     * threads.
     */
    private static volatile boolean importInPlace, modInPlace;
    private static String modsDir; // set by importMod(path)

    public static void pickGameFolder() {
        // A plain copy import. pickGameFolderInPlace sets the flag again after calling this
        // method.
        importInPlace = false;
        self.runOnUiThread(() -> {
            try { self.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQ_GAME); }
            catch (Exception e) {
                Log.e(TAG, "folder picker: " + e);
                // Code 1 is also what onActivityResult reports for a dismissed picker, so native
                // handles both cases alike.
                nativeImportDone(1); // no document picker on this device
            }
        });
    }

    /** The same picker, but the game data is used where it is instead of
     *  copied. That needs a filesystem path, so all-files access first. */
    public static void pickGameFolderInPlace() {
        // Without all-files access, no picker is opened. The settings page is shown and code 5 is
        // reported with a detail line, so the user has to pick again.
        if (!Environment.isExternalStorageManager()) {
            self.runOnUiThread(() -> {
                try {
                    self.startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                            Uri.parse("package:" + self.getPackageName())));
                } catch (Exception ignored) {
                    // no per-app page: fall back to the general list
                    self.startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
                }
            });
            nativeImportDetail("Allow VelroLor to access all files (the page Android just opened), then choose the folder again");
            nativeImportDone(5);
            return;
        }
        // pickGameFolder clears importInPlace, so the flag is set after the call.
        pickGameFolder();
        importInPlace = true;
    }

    /** The filesystem path behind a document id, when one exists:
     *  "primary:Game/Mod" is <external storage>/Game/Mod, other volumes are
     *  under /storage, and "raw:" ids carry the path. null when there is no
     *  such directory. */
    private static String treePathFromDocId(String docId) {
        // A null id gives null before any parsing.
        if (docId == null) return null;
        String p;
        if (docId.startsWith("raw:")) {
            p = docId.substring(4);
        } else {
            int c = docId.indexOf(':');
            if (c < 0) return null;
            String volume = docId.substring(0, c), rel = docId.substring(c + 1);
            // Example: "primary:Game/Mod" maps to the external storage directory plus Game/Mod.
            // "ABCD-1234:Dump" maps to /storage/ABCD-1234/Dump. "primary:" maps to the storage
            // root itself.
            File root = "primary".equalsIgnoreCase(volume)
                    ? Environment.getExternalStorageDirectory()
                    : new File("/storage/" + volume);
            p = rel.isEmpty() ? root.getPath() : new File(root, rel).getPath();
        }
        // The path is returned only when it is a directory that this process can see, which for
        // another app's files needs all-files access.
        return new File(p).isDirectory() ? p : null;
    }

    /**
     * The result comes back as REQ_DRIVER. A picker that fails to open is only logged, and native
     * is not told.
     */
    public static void pickDriver() {
        self.runOnUiThread(() -> {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
            try { self.startActivityForResult(i, REQ_DRIVER); }
            catch (Exception e) { Log.e(TAG, "file picker: " + e); }
        });
    }

    /** Forget the custom driver and tell native, off the UI thread. */
    public static void useSystemDriver() {
        // Runs on its own thread, because deleteTree touches the disk. "-" tells native that the
        // system driver is in use.
        new Thread(() -> { self.dropCustomDriver(); nativeDriverPicked("-"); }, "driver").start();
    }

    /** Delete the picked driver and its unpacked copy. */
    private void dropCustomDriver() {
        // Both the picked file in external files and its unpacked copy in internal files are
        // removed, so customDriver finds nothing at the next start.
        deleteTree(new File(getExternalFilesDir(null), "drivers"));
        deleteTree(new File(getFilesDir(), "drivers"));
    }

    /** The shortcut back to the system driver. */
    static final String SYSTEM_DRIVER = "com.velrolor.action.SYSTEM_DRIVER";

    @Override
    protected void onNewIntent(Intent it) {
        super.onNewIntent(it);
        if (it != null && WatchMapServer.ACTION.equals(it.getAction()) && watchMap!=null)
            watchMap.showSettings();
        // Any other action stops here. Only the system-driver shortcut restarts the app.
        if (it == null || !SYSTEM_DRIVER.equals(it.getAction())) return;
        Log.i(TAG, "shortcut: back to the system driver");
        // the driver is chosen once per process, at startup: restart so the
        // change takes effect
        dropCustomDriver();
        restartApp();
    }

    /** Relaunch the app in a fresh task and end this process. */
    public static void restartApp() {
        // The relaunch intent is started before System.exit ends the process. CLEAR_TASK keeps the
        // old activity stack from coming back. Without a launch intent, the process still exits.
        self.runOnUiThread(() -> {
            Intent intent = self.getPackageManager().getLaunchIntentForPackage(self.getPackageName());
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                self.startActivity(intent);
            }
            System.exit(0);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_GAME) {
            // A dismissed picker gives resultCode other than RESULT_OK or no data. Each branch
            // below turns that into null and reports a cancel.
            Uri tree = (resultCode == RESULT_OK && data != null) ? data.getData() : null;
            if (tree == null) nativeImportDone(1);
            else new Thread(() -> importGame(tree), "import").start();
            return;
        }
        if (requestCode == REQ_MOD) {
            Uri tree = (resultCode == RESULT_OK && data != null) ? data.getData() : null;
            // The mod callback takes "code|text": 2 is a cancel, 1 a success with the mod name, 0
            // a failure with the reason.
            if (tree == null) nativeModImportDone("2|"); // cancelled: no toast
            else
            new Thread(() -> importMod(tree), "mod-import").start();
            return;
        }
        if (requestCode == REQ_DRIVER) {
            Uri pick = (resultCode == RESULT_OK && data != null) ? data.getData() : null;
            // A dismissed driver pick reports nothing to native.
            if (pick != null) new Thread(() -> importDriver(pick), "driver").start();
            return;
        }
        // the driver picked from the driver error dialog: a good one
        // restarts the app, a bad one puts the dialog back with why
        if (requestCode == REQ_DRIVER_RECOVER) {
            Uri pick = (resultCode == RESULT_OK && data != null) ? data.getData() : null;
            // The picker replaced the dialog, so it is shown again. dlgText still holds native's
            // message, and the native thread is still waiting.
            if (pick == null) { showDriverError(null); return; } // cancelled: back to the dialog
            new Thread(() -> {
                // A good driver needs a restart to take effect, because customDriver runs only in
                // onCreate.
                if (!installDriver(this, pick).isEmpty()) restartApp();
                else runOnUiThread(() -> showDriverError(getString(R.string.driver_not_a_package)));
            }, "driver").start();
            return;
        }
        if (requestCode == REQ_DLC) {
            Uri tree = (resultCode == RESULT_OK && data != null) ? data.getData() : null;
            if (tree == null) nativeDlcDone(DLC_CANCELLED, "");
            else new Thread(() -> importDlc(tree), "dlc").start();
            return;
        }
        if (requestCode == REQ_LSFG) {
            Uri pick = (resultCode == RESULT_OK && data != null) ? data.getData() : null;
            if (pick == null) nativeLsfgImported(1, ""); // cancelled
            else new Thread(() -> importLsfgDll(pick), "lsfg-dll").start();
            return;
        }
        // the log folder: keep the grant across restarts and store the tree
        if (requestCode == REQ_LOG) {
            Uri tree = (resultCode == RESULT_OK && data != null) ? data.getData() : null;
            if (tree != null) try {
                // A persistable grant lets logTree find the folder usable after a restart. Without
                // it, the grant would end with the process.
                getContentResolver().takePersistableUriPermission(tree,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                getSharedPreferences("botwrecomp", Context.MODE_PRIVATE)
                        .edit().putString("logTree", tree.toString()).apply();
            } catch (Exception e) {
                Log.e(TAG, "log folder permission", e);
            }
            // Called both after a pick and after a cancel. It reports whatever folder is current,
            // which may be the earlier one or "".
            nativeLogFolderPicked(logFolderName());
            return;
        }
        if (requestCode == REQ_SAVE_IN || requestCode == REQ_SAVE_OUT || requestCode == REQ_SAVE_IN_TREE) {
            Uri doc = (resultCode == RESULT_OK && data != null) ? data.getData() : null;
            if (doc == null) { nativeSaveDone(SAVE_CANCELLED, ""); return; } // cancelled: stay on the menu
            // requestCode is captured by the lambda and picks which of the three save operations
            // runs on the worker thread.
            new Thread(() -> { if (requestCode == REQ_SAVE_IN) importSaveZip(doc);
                else if (requestCode == REQ_SAVE_IN_TREE) importSave(doc);
                else exportSaveZip(doc); }, "saves").start();
            return;
        }
        // Codes not handled here go on to SDL.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** Pick the folder the log files are written to. */
    public static void pickLogFolder() {
        self.runOnUiThread(() -> {
            try { self.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQ_LOG); }
            catch (Exception e) {
                Log.e(TAG, "log folder picker", e);
                nativeLogFolderPicked(""); // no picker: no log folder
            }
        });
    }

    /** The picked log folder, while its write grant is held and the folder
     *  still answers; null otherwise. */
    private static Uri logTree() {
        // The stored tree string counts only while a persisted write grant for that exact URI is
        // held and a query on its root document returns a row.
        SharedPreferences prefs = self.getSharedPreferences("botwrecomp", MODE_PRIVATE);
        String v = prefs.getString("logTree", null);
        if (v == null) return null;
        Uri tree = Uri.parse(v);
        boolean held = false;
        for (android.content.UriPermission p : self.getContentResolver().getPersistedUriPermissions())
            if (p.getUri().equals(tree) && p.isWritePermission()) { held = true; break; }
        if (!held) return null;
        // the folder itself must still be there
        Uri root = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
        try (Cursor c = self.getContentResolver().query(root,
                new String[]{ DocumentsContract.Document.COLUMN_DOCUMENT_ID }, null, null, null)) {
            // A null cursor, an empty result or an exception all mean the folder is gone, and null
            // is returned.
            if (c == null || !c.moveToFirst()) tree = null;
        } catch (Exception e) {
            tree = null;
        }
        return tree;
    }

    /**
     * "" when the package lookup fails. The result is also used in the download User-Agent.
     */
    public static String appVersion() {
        try {
            return self.getPackageManager().getPackageInfo(self.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }
    /** fetch url into dest, at most maxBytes; false leaves no partial file */
    public static boolean download(String url, String dest, int maxBytes) {
        // Data goes to dest + ".part" and is renamed at the end, so dest appears only when the
        // download completes.
        File part = new File(dest + ".part");
        try {
            java.net.URLConnection c = new java.net.URL(url).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            c.setUseCaches(false);
            c.setRequestProperty("User-Agent", "VelroLor/" + appVersion());
            // The status check applies only to HTTP connections. Anything other than 200,
            // including redirects left unfollowed, gives false.
            if (c instanceof java.net.HttpURLConnection && ((java.net.HttpURLConnection)c).getResponseCode() != 200) {
                ((java.net.HttpURLConnection)c).disconnect();
                return false;
            }
            try (InputStream in = c.getInputStream();
                 FileOutputStream out = new FileOutputStream(part)) {
                byte[] b = new byte[65536];
                long total = 0;
                for (int n; (n = in.read(b)) > 0; ) {
                    total += n;
                    // The limit is checked before the write, so the part file stops at or below
                    // maxBytes. Going over throws, and the catch deletes it.
                    if (total > maxBytes) throw new IOException("over " + maxBytes + " bytes");
                    out.write(b, 0, n);
                }
            }
            // A rename that fails is handled like a download failure: the part file is deleted and
            // false returned.
            if (!part.renameTo(new File(dest))) throw new IOException("rename");
            return true;
        } catch (Exception e) {
            Log.i(TAG, "banner: " + url + ": " + e);
            part.delete();
            return false;
        }
    }
    /** the document's display name, "" when the provider gives none */
    public static String documentName(String uri) {
        // The name comes from the provider's DISPLAY_NAME column. A null cursor, no row, a null
        // value or an exception give "".
        try (Cursor c = self.getContentResolver().query(
                Uri.parse(uri), new String[]{ OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getString(0);
        } catch (Exception ignored) {}
        return "";
    }

    /** copy the document to the file at dest */
    public static boolean copyDocument(String uri, String dest) {
        // openInputStream can return null. That case and any exception give false.
        try (InputStream in = self.getContentResolver().openInputStream(Uri.parse(uri))) {
            if (in == null) return false;
            copy(in, new File(dest));
            return true;
        } catch (Exception e) {
            Log.e(TAG, "copy " + uri + " to " + dest, e);
            return false;
        }
    }

    /** the log folder for display: its tree id without the volume, "/" for
     *  a volume root, "" when there is none */
    public static String logFolderName() {
        Uri tree = logTree();
        if (tree == null) return "";
        // Example: "primary:Botwrecomp" gives "Botwrecomp". "primary:" gives "" and so "/". An id
        // without ':' is shown whole.
        String id = DocumentsContract.getTreeDocumentId(tree); // "primary:Botwrecomp"
        int c = id.indexOf(':');
        id = c >= 0 ? id.substring(c + 1) : id;
        return id.isEmpty() ? "/" : id;
    }

    /** an fd for the log file in the log folder, opened for append; with
     *  keepPrevious the current log becomes the previous one and a fresh
     *  file is started. -1 when there is no folder. */
    private static final String LOG = "botwrecomp-log.txt";
    private static final String LOG_PREVIOUS = "botwrecomp-log-previous.txt";
    /**
     * Example with keepPrevious: the previous backup is deleted, the current log is renamed to the
     * backup name, a new log is created, and it is opened "wt". Without keepPrevious, the existing
     * log is opened "wa" to append.
     */
    public static int openLog(boolean keepPrevious) {
        Uri tree = logTree();
        if (tree == null) return -1;
        try {
            ContentResolver cr = self.getContentResolver();
            String root = DocumentsContract.getTreeDocumentId(tree);
            // rotate the existing log first: current becomes the backup, the
            // previous backup goes
            List<Doc> existing = self.children(tree, root);
            // children keeps one document per name, so named finds at most one log and one backup.
            Doc current = named(existing, LOG), backup = named(existing, LOG_PREVIOUS);
            if (keepPrevious && current != null) {
                if (backup != null)
                    DocumentsContract.deleteDocument(cr, DocumentsContract.buildDocumentUriUsingTree(tree, backup.id));
                DocumentsContract.renameDocument(cr,
                        DocumentsContract.buildDocumentUriUsingTree(tree, current.id), LOG_PREVIOUS);
                // After the rename, the old log is the backup, so a new log document has to be
                // created below.
                current = null;
            }
            Uri file = current != null
                    ? DocumentsContract.buildDocumentUriUsingTree(tree, current.id)
                    : DocumentsContract.createDocument(cr,
                            DocumentsContract.buildDocumentUriUsingTree(tree, root), "text/plain", LOG);
            if (file == null) return -1;
            ParcelFileDescriptor pfd = cr.openFileDescriptor(file, keepPrevious ? "wt" : "wa");
            // detachFd gives the raw descriptor to the caller, which then owns it and must close
            // it.
            return pfd == null ? -1 : pfd.detachFd();
        } catch (Exception e) {
            Log.w(TAG, "log file in the picked folder", e);
            return -1;
        }
    }

    /**
     * The request code is REQ_SAVE_IN, so onActivityResult routes the pick to importSaveZip.
     */
    public static void pickSaveImport() {
        // every file type: the zip is recognised by its contents
        pick(REQ_SAVE_IN, () -> new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"));
    }

    /** Pick Lossless.dll; any file can be picked, and its content decides */
    public static void pickLsfgDll() {
        self.runOnUiThread(() -> {
            try {
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
                self.startActivityForResult(i, REQ_LSFG);
            } catch (Exception e) {
                Log.e(TAG, "Lossless.dll picker", e);
                nativeLsfgImported(2, e.toString());
            }
        });
    }

    /**
     * The DLL is copied to a .tmp file, its header is checked, and then it replaces the earlier
     * copy. Native is told 0 with the path, or 2 with the reason. A failure deletes the temp file.
     */
    private void importLsfgDll(Uri src) {
        File dir = getExternalFilesDir(null);
        File tmp = new File(dir, "Lossless.dll.tmp"), dst = new File(dir, "Lossless.dll");
        try {
            try (InputStream in = getContentResolver().openInputStream(src)) {
                if (in == null) throw new IOException("can't open the file");
                copy(in, tmp);
            }
            // the copy must start with the MZ of a Windows executable
            byte[] head = new byte[2];
            try (InputStream in = new FileInputStream(tmp)) {
                // Only the first two bytes are compared with 'M' and 'Z'. The file is not parsed
                // any further.
                if (in.read(head) != head.length || head[0] != 'M' || head[1] != 'Z')
                    throw new IOException("not a Windows DLL - pick Lossless.dll");
            }
            // Replacing takes two steps: the earlier copy is deleted, then the temp file is
            // renamed into its place.
            if (dst.exists() && !dst.delete())
                throw new IOException("can't replace the copy before");
            if (!tmp.renameTo(dst))
                throw new IOException("can't put the copy in place");
            Log.i(TAG, "Lossless.dll imported into " + dst + " (" + dst.length() + " bytes)");
            nativeLsfgImported(0, dst.getAbsolutePath());
        } catch (Exception e) {
            tmp.delete();
            Log.w(TAG, "Lossless.dll import", e);
            nativeLsfgImported(2, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    public static void pickSaveImportFolder() {
        // The request code is REQ_SAVE_IN_TREE, so onActivityResult routes the folder to
        // importSave.
        pick(REQ_SAVE_IN_TREE, () -> new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE));
    }

    public static void pickSaveExport() {
        pick(REQ_SAVE_OUT, () -> new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("application/zip")
                .putExtra(Intent.EXTRA_TITLE, saveZipName()));
    }

    /**
     * The Supplier runs on the UI thread inside the posted runnable. A picker that can't start is
     * reported as SAVE_FAILED with the exception text.
     */
    private static void pick(int req, java.util.function.Supplier<Intent> intent) {
        self.runOnUiThread(() -> {
            try { self.startActivityForResult(intent.get(), req); }
            catch (Exception e) {
                Log.e(TAG, "save picker", e);
                nativeSaveDone(SAVE_FAILED, e.toString());
            }
        });
    }

    /**
     * Example: a save dir containing "/v150/save/" gives "BOTW 1.5.0 save " plus the local time as
     * year-month-day hour.minute and ".zip". Without a match, the version is "1.0.0".
     */
    private static String saveZipName() {
        String save = nativeSaveDir();
        Matcher m = Pattern.compile("/v(\\d)(\\d)(\\d)/save/").matcher(save);
        String version = m.find() ? m.group(1) + '.' + m.group(2) + '.' + m.group(3) : "1.0.0";
        return "BOTW " + version + " save " + new SimpleDateFormat("yyyy-MM-dd HH.mm", Locale.ROOT)
                .format(new Date()) + ".zip";
    }

    // ──── save games ──────────────────────────────────────────────────
    // An import never overwrites: the live save folder is renamed aside to
    // a free ".before-import" name before the imported one moves in.

    private static final int SAVE_IMPORTED = 0, SAVE_EXPORTED = 1, SAVE_CANCELLED = 2,
            SAVE_NONE = 3, SAVE_FAILED = 4;

    /** Rename the live save folder aside and move the imported one in; if
     *  that fails, the live one is put back. */
    private void installSave(File tmp) throws IOException {
        // Example: if "save.before-import" exists, "save.before-import-2" is tried, then -3, up to
        // -99, where the loop stops.
        File live = new File(nativeSaveDir()), parent = live.getParentFile();
        String name = live.getName();
        File backup = new File(parent, name + ".before-import");
        for (int i = 2; backup.exists() && i < 100; i++) // never clobber an earlier import's backup
            backup = new File(parent, name + ".before-import-" + i);
        boolean had = live.exists();
        // A live save that exists is moved aside first. If that rename fails, nothing has changed
        // yet and the import stops.
        if (had && !live.renameTo(backup))
            throw new IOException("can't move the current save aside");
        // If the staged save can't move in, the backup is renamed back, so the live save keeps its
        // old contents.
        if (!tmp.renameTo(live)) {
            if (had) backup.renameTo(live); // put it back
            throw new IOException("can't put the imported save in place");
        }
        Log.i(TAG, "save imported into " + live + (had ? ", the one before kept as " + backup.getName() : ""));
        // The detail is the backup's name, so the message can say where the previous save went. It
        // is "" when there was none.
        nativeSaveDone(SAVE_IMPORTED, had ? backup.getName() : "");
    }

    /** The import's staging folder beside the live save, emptied. */
    private File importTmp() {
        // The staging folder sits beside the live save, so the later renames stay within one
        // directory.
        File live = new File(nativeSaveDir());
        File tmp = new File(live.getParentFile(), live.getName() + ".importing");
        deleteTree(tmp);
        return tmp;
    }

    private void importSaveZip(Uri uri) {
        try {
            // the save's root is the shallowest folder holding a slot
            // folder with game_data.sav in it
            String root = null;
            // Matches "0/game_data.sav" through "7/game_data.sav" at any depth. The slot is a
            // single digit.
            Pattern pat = Pattern.compile("(?:^|.*/)[0-7]/game_data\\.sav$");
            // The zip is read twice, because a ZipInputStream can't rewind: once to find the root,
            // once to extract.
            try (ZipInputStream zin = new ZipInputStream(getContentResolver().openInputStream(uri))) {
                for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                    String n = e.getName().replace('\\', '/');
                    if (pat.matcher(n).matches()) {
                        // Example: "saves/3/game_data.sav" gives the root "saves/", and a
                        // top-level "0/game_data.sav" gives "". With "saves/" and "saves/old/"
                        // both present, the shorter root is kept.
                        String base = n.substring(0, n.length() - "0/game_data.sav".length());
                        if (root == null || base.length() < root.length()) root = base;
                    }
                }
            }
            if (root == null) { nativeSaveDone(SAVE_NONE, ""); return; }

            File tmp = importTmp();
            String dirPrefix = tmp.getCanonicalPath() + File.separator;
            int files = 0;
            try (ZipInputStream zin = new ZipInputStream(getContentResolver().openInputStream(uri))) {
                for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                    String n = e.getName().replace('\\', '/');
                    // Entries outside the root are skipped, as is the root's own directory entry.
                    // The root ends in '/' or is empty, so a sibling such as "savesX/" does not
                    // match.
                    if (!n.startsWith(root) || n.length() == root.length()) continue;
                    File out = new File(tmp, n.substring(root.length()));
                    // An entry whose canonical path falls outside the staging folder, such as one
                    // with "../", throws and ends the whole import before installSave.
                    if (!out.getCanonicalPath().startsWith(dirPrefix))
                        throw new IOException("a bad path in the zip: " + n);
                    if (e.isDirectory()) { out.mkdirs(); continue; }
                    out.getParentFile().mkdirs();
                    try (OutputStream os = new FileOutputStream(out)) {
                        byte[] b = new byte[65536];
                        for (int r; (r = zin.read(b)) > 0; ) os.write(b, 0, r);
                    }
                    files++;
                }
            }
            Log.i(TAG, "save zip: " + files + " files from \"" + root + "\"");
            installSave(tmp);
        } catch (Exception e) {
            Log.e(TAG, "save import (zip)", e);
            nativeSaveDone(SAVE_FAILED, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /**
     * Sorting gives the same entry order for the same files. Folders get their own "name/"
     * entries, so empty folders are kept in the zip.
     */
    private void zipTree(ZipOutputStream zout, File dir, String prefix) throws IOException {
        File[] kids = dir.listFiles();
        if (kids == null) return;
        Arrays.sort(kids); // stable entry order
        for (File k : kids) {
            String name = prefix + k.getName();
            // a file that can't be read fails the export rather than being
            // left out of the zip
            if (!k.canRead()) throw new IOException(name + " can't be read: another app put it there, and it keeps that app's owner. Bring a save in with Import saves instead (the folder there now is kept beside it).");
            // Folders are written as an entry, then recursed into with the longer prefix, so paths
            // in the zip are relative to the live save folder.
            if (k.isDirectory()) { zout.putNextEntry(new ZipEntry(name + "/")); zout.closeEntry(); zipTree(zout, k, name + "/"); }
            else {
                zout.putNextEntry(new ZipEntry(name));
                try (InputStream is = new FileInputStream(k)) {
                    byte[] b = new byte[65536];
                    for (int r; (r = is.read(b)) > 0; ) zout.write(b, 0, r);
                }
                zout.closeEntry();
            }
        }
    }

    private void exportSaveZip(Uri uri) {
        try {
            File live = new File(nativeSaveDir());
            if (!live.isDirectory()) { nativeSaveDone(SAVE_NONE, ""); return; }
            // "wt" truncates the document, so an existing file picked in the create dialog is
            // overwritten rather than appended to.
            try (OutputStream os = getContentResolver().openOutputStream(uri, "wt")) {
                if (os == null) throw new IOException("can't write there");
                ZipOutputStream zout = new ZipOutputStream(os);
                zipTree(zout, live, "");
                // finish writes the zip's central directory. The underlying stream is then closed
                // by the try.
                zout.finish();
            }
            // The last path segment is shown unless the provider gives a display name.
            String shown = uri.getLastPathSegment();
            try (Cursor c = getContentResolver().query(uri,
                    new String[]{ OpenableColumns.DISPLAY_NAME }, null, null, null)) {
                if (c != null && c.moveToFirst()) shown = c.getString(0);
            } catch (Exception ignored) {}
            Log.i(TAG, "save exported from " + live + " as " + shown);
            nativeSaveDone(SAVE_EXPORTED, shown);
        } catch (Exception e) {
            Log.e(TAG, "save export", e);
            nativeSaveDone(SAVE_FAILED, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /** The root of a picked document tree, as a folder. */
    private Doc treeRoot(Uri tree) {
        // The root's name is left null. The searches only use the root's id and dir flag.
        Doc d = new Doc();
        d.id = DocumentsContract.getTreeDocumentId(tree);
        d.dir = true;
        return d;
    }

    /** The folder holding the save slots 0..7 with game_data.sav in them,
     *  searched up to four levels down. */
    private Doc findSave(Uri tree, Doc dir, int depth) {
        // The slot folders at this level are checked before any child is searched, so the
        // shallowest match along the first matching branch wins.
        List<Doc> kids = children(tree, dir.id);
        for (Doc k : kids)
            if (k.dir && k.name != null && k.name.matches("[0-7]")
                    && named(children(tree, k.id), "game_data.sav") != null)
                return dir;
        // Folders at depth 4 are checked but not entered. The search covers the picked folder and
        // four levels below it.
        if (depth >= 4) return null;
        for (Doc k : kids) {
            if (!k.dir) continue;
            Doc hit = findSave(tree, k, depth + 1);
            if (hit != null) return hit;
        }
        return null;
    }

    private void copySaveTree(Uri tree, Doc dir, File to) throws IOException {
        if (!to.mkdirs() && !to.isDirectory()) throw new IOException("can't make " + to);
        ContentResolver cr = getContentResolver();
        for (Doc k : children(tree, dir.id)) {
            // Names that are null, contain '/' or are ".." are left out, so no copy lands outside
            // the target folder.
            if (strayName(k.name)) continue;
            File target = new File(to, k.name);
            if (k.dir) { copySaveTree(tree, k, target); continue; }
            try (InputStream in = cr.openInputStream(DocumentsContract.buildDocumentUriUsingTree(tree, k.id));
                 OutputStream os = new FileOutputStream(target)) {
                byte[] b = new byte[65536];
                for (int r; (r = in.read(b)) > 0; ) os.write(b, 0, r);
            }
        }
    }

    /** Import a save out of a picked folder. */
    private void importSave(Uri tree) {
        try {
            // A folder with no slot folder holding game_data.sav reports SAVE_NONE, and no staging
            // folder is made.
            Doc from = findSave(tree, treeRoot(tree), 0);
            if (from == null) { nativeSaveDone(SAVE_NONE, ""); return; }
            File tmp = importTmp();
            copySaveTree(tree, from, tmp);
            installSave(tmp);
        } catch (Exception e) {
            Log.e(TAG, "save import", e);
            nativeSaveDone(SAVE_FAILED, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    // ── DLC ─────────────────────────────────────────────────────────────

    private static final int REQ_DLC = 19533;
    /**
     * Codes for nativeDlcDone. DLC_BALLAD_ONLY reports a DLC System folder found with no Pack
     * beside it.
     */
    private static final int DLC_INSTALLED = 0, DLC_CANCELLED = 2, DLC_NONE = 3, DLC_FAILED = 4,
            DLC_BALLAD_ONLY = 5;
    /**
     * Set by findDlc during a search and reset by importDlc before each one.
     */
    private boolean dlcBalladOnly;

    public static void pickDlcFolder() {
        self.runOnUiThread(() -> {
            try {
                self.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQ_DLC);
            } catch (Exception e) {
                Log.e(TAG, "DLC folder picker", e);
                nativeDlcDone(DLC_FAILED, e.toString());
            }
        });
    }

    // The DLC folder holds System/AocVersion.txt and a Pack folder.
    private Doc findDlc(Uri tree, Doc dir, int depth) {
        // A match needs System/AocVersion.txt and a Pack folder in the same folder.
        List<Doc> kids = children(tree, dir.id);
        Doc system = named(kids, "System"), pack = named(kids, "Pack");
        if (system != null && system.dir && named(children(tree, system.id), "AocVersion.txt") != null) {
            if (pack != null && pack.dir) return dir;
            // a DLC System folder with no Pack beside it
            dlcBalladOnly = true;
        }
        // A folder holding Pack is not searched further, even without System. Folders at depth 4
        // are checked but not entered.
        if (depth >= 4 || pack != null) return null;
        for (Doc k : kids) {
            if (!k.dir) continue;
            Doc hit = findDlc(tree, k, depth + 1);
            if (hit != null) return hit;
        }
        return null;
    }

    private void importDlc(Uri tree) {
        try {
            // Reset first, so a ballad-only result from an earlier import does not carry over.
            dlcBalladOnly = false;
            Doc content = findDlc(tree, treeRoot(tree), 0);
            if (content == null) { nativeDlcDone(dlcBalladOnly ? DLC_BALLAD_ONLY : DLC_NONE, ""); return; }
            // listed like the game data, for native to read through openRomfsFile
            romfsTree = tree;
            romfsFiles.clear();
            romfsPaths.clear();
            listFiles(tree, content, "");
            Log.i(TAG, "DLC: " + romfsFiles.size() + " files");
            int n = romfsFiles.size();
            long[] sizes = new long[n];
            for (int i = 0; i < n; i++) sizes[i] = romfsFiles.get(i).size;
            String failed;
            try {
                // Index i in paths and sizes is the same as in romfsFiles. A non-null return is
                // the failure message.
                failed = nativeBuildDlc(romfsPaths.toArray(new String[0]), sizes);
            } finally {
                // The finally releases the provider client and the lists even when the native
                // build throws.
                closeRomfsClient();
                romfsFiles.clear();
                romfsPaths.clear();
            }
            if (failed != null) nativeDlcDone(DLC_FAILED, failed);
            else nativeDlcDone(DLC_INSTALLED, Integer.toString(n));
        } catch (Exception e) {
            Log.e(TAG, "DLC import", e);
            nativeDlcDone(DLC_FAILED, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private static native void nativeDlcDone(int code, String detail);
    private static native void nativeSaveDone(int code, String detail);
    // a line of detail for the import status
    private static native void nativeImportDetail(String detail);
    private static native void nativeDriverPicked(String name);

    // ── game files ──────────────────────────────────────────────────────

    private Doc exefs, romfs, romfsImage, romfsImageDir;
    private Doc preLib, preId, preGame;
    private boolean packages;
    /**
     * searched drives the progress callback. listedTwice counts names dropped by children, and
     * importGame resets it before the search.
     */
    private int searched, listedTwice;
    /**
     * Byte counts shared by copyTree and importImage: copied so far, copied at the last report,
     * and the expected total.
     */
    private long copied, reported, total;
    private Uri romfsTree;
    /**
     * Cached across openRomfsFile calls and released by closeRomfsClient.
     */
    private ContentProviderClient romfsClient;
    private String romfsOpenError;
    private final List<Doc> romfsFiles = new ArrayList<>();
    private final List<String> romfsPaths = new ArrayList<>();

    /** The children of a document; a name listed twice is kept once. */
    private List<Doc> children(Uri tree, String parentId) {
        // A name seen again is dropped and counted in listedTwice. Documents with a null name are
        // not compared. A null cursor gives an empty list.
        List<Doc> out = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        Uri uri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentId);
        String[] cols = { DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.COLUMN_SIZE };
        try (Cursor c = getContentResolver().query(uri, cols, null, null, null)) {
            while (c != null && c.moveToNext()) {
                Doc d = new Doc();
                d.id = c.getString(0);
                d.name = c.getString(1);
                d.dir = DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(2));
                // A provider that gives no size yields -1. listFiles rejects that, and treeBytes
                // counts it as 0.
                d.size = c.isNull(3) ? -1 : c.getLong(3);
                if (d.name != null && !seen.add(d.name)) { listedTwice++; continue; }
                out.add(d);
            }
        }
        return out;
    }

    /**
     * The first document with that exact, case-sensitive name, or null.
     */
    private static Doc named(List<Doc> docs, String name) {
        for (Doc d : docs) if (d.name != null && d.name.equals(name)) return d;
        return null;
    }

    /** Search the picked tree, up to four levels down, for exefs (main and
     *  main.npdm), the game data (Pack and System/Version.txt) or a
     *  romfs.bin, and a game library built before. Package files on the way
     *  are noted, for the message when nothing is found. */
    private void find(Uri tree, Doc dir, int depth) {
        // Stops past depth 4, and stops once exefs and some game data, a folder or a romfs.bin,
        // have both been found.
        if (depth > 4 || (exefs != null && (romfs != null || romfsImage != null))) return;
        List<Doc> kids = children(tree, dir.id);
        searched++;
        // Native hears the count once every ten folders searched.
        if (searched % 10 == 0) nativeImportSearched(searched);
        // A prebuilt library counts only when all three files share one folder. The first such
        // folder is kept.
        if (preLib == null && named(kids, "botwgame.so") != null && named(kids, "botwgame.so.id") != null
                && named(kids, "botwgame.so.game") != null) {
            preLib = named(kids, "botwgame.so");
            preId = named(kids, "botwgame.so.id");
            preGame = named(kids, "botwgame.so.game");
        }
        if (exefs == null && named(kids, "main") != null && named(kids, "main.npdm") != null) exefs = dir;
        Doc pack = named(kids, "Pack");
        boolean hasPack = pack != null && pack.dir;
        if (romfs == null && hasPack) {
            Doc system = named(kids, "System");
            if (system != null && system.dir && named(children(tree, system.id), "Version.txt") != null)
                romfs = dir;
        }
        Doc image = named(kids, "romfs.bin");
        if (romfsImage == null && image != null && !image.dir) {
            romfsImage = image;
            romfsImageDir = dir;
        }
        // A game-data folder or the exefs folder is not entered. Elsewhere, Pack folders are also
        // skipped below.
        if (hasPack || dir == exefs) return;
        for (Doc k : kids) {
            String n = k.name == null ? "" : k.name.toLowerCase();
            // Package files only choose between result codes 3 and 2 when no game files are found.
            if (n.endsWith(".nsp") || n.endsWith(".xci") || n.endsWith(".nca") || n.endsWith(".nsz")
                    || n.endsWith(".xcz")) packages = true;
            if (k.dir && !"Pack".equals(k.name)) find(tree, k, depth + 1);
        }
    }

    private long treeBytes(Uri tree, Doc dir) {
        long n = 0;
        // Unknown sizes count as 0, so the total can come out low, never negative.
        for (Doc k : children(tree, dir.id)) n += k.dir ? treeBytes(tree, k) : Math.max(k.size, 0);
        return n;
    }

    /** Collect every file under dir into romfsFiles, with its path in romfsPaths. */
    private void listFiles(Uri tree, Doc dir, String prefix) throws IOException {
        for (Doc k : children(tree, dir.id)) {
            String path = prefix + k.name;
            if (k.dir) { listFiles(tree, k, path + "/"); continue; }
            // Native gets each file's size up front, so a file without one stops the import with
            // this message.
            if (k.size < 0)
                throw new IOException("The file provider did not report a size for " + k.name
                        + ". Copy the extracted game files to a local folder and select it again.");
            romfsFiles.add(k);
            romfsPaths.add(path);
        }
    }

    /** Called from native: an fd for listed file i, tried three times; -1
     *  when it can't be opened. */
    private int openRomfsFile(int index) {
        // Three tries, with waits of 1 s and 2 s between them. After the third failure, the reason
        // is kept in romfsOpenError for importGame. An interrupt returns -1 at once without
        // setting it.
        Uri uri = DocumentsContract.buildDocumentUriUsingTree(romfsTree, romfsFiles.get(index).id);
        for (int attempt = 1; ; attempt++) {
            try {
                // An unstable client reports the provider's death as a RemoteException here
                // instead of ending this process with it.
                if (romfsClient == null) romfsClient = getContentResolver().acquireUnstableContentProviderClient(uri);
                ContentProviderClient client = romfsClient;
                if (client == null) throw new IOException("no file provider for " + uri.getAuthority());
                ParcelFileDescriptor pfd = client.openFile(uri, "r");
                if (pfd == null) throw new IOException("the file provider gave no file");
                // Native receives the raw fd and owns it from here.
                return pfd.detachFd();
            } catch (Exception e) {
                String why = e.getClass().getSimpleName() + (e.getMessage() != null ? ": " + e.getMessage() : "");
                Log.w(TAG, "opening " + romfsPaths.get(index) + ", try " + attempt + ": " + why);
                // the provider went away: the next try acquires a new client
                if (e instanceof RemoteException) closeRomfsClient();
                if (attempt == 3) {
                    romfsOpenError = why;
                    return -1;
                }
                try {
                    Thread.sleep(attempt * 1000L);
                } catch (InterruptedException ie) {
                    return -1;
                }
            }
        }
    }

    private void closeRomfsClient() {
        if (romfsClient != null) romfsClient.close();
        romfsClient = null;
    }

    /** Copy a document tree to a folder, reporting progress every 16 MiB. */
    private void copyTree(Uri tree, Doc dir, File to) throws IOException {
        // Progress is reported when more than 16 MiB (16,777,216 bytes) have been copied since the
        // last report. With 1 MiB reads, that is roughly every 17 MiB.
        to.mkdirs();
        ContentResolver cr = getContentResolver();
        for (Doc k : children(tree, dir.id)) {
            if (strayName(k.name)) continue;
            File target = new File(to, k.name);
            if (k.dir) { copyTree(tree, k, target); continue; }
            try (InputStream in = cr.openInputStream(DocumentsContract.buildDocumentUriUsingTree(tree, k.id));
                 OutputStream os = new FileOutputStream(target)) {
                byte[] b = new byte[1 << 20];
                for (int r; (r = in.read(b)) > 0; ) {
                    os.write(b, 0, r);
                    copied += r;
                    if (copied - reported > (16L << 20)) {
                        reported = copied;
                        nativeImportProgress(copied, total);
                    }
                }
            }
        }
    }

    /** The first 64 bytes of a document as text, "" when unreadable. */
    private String readText(Uri tree, Doc d) {
        // A single read of at most 64 bytes, so longer text is cut off. Any failure gives "".
        try (InputStream in = getContentResolver().openInputStream(DocumentsContract.buildDocumentUriUsingTree(tree, d.id))) {
            byte[] b = new byte[64];
            int n = in.read(b);
            return n > 0 ? new String(b, 0, n, StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            return "";
        }
    }

    private void importGame(Uri tree) {
        // Result codes: 0 done, 2 nothing found, 3 nothing found but package files seen, 4 unknown
        // game version, 5 failed, 6 game data rejected. result starts at 5, so an exception ends
        // as 5 with a detail line.
        nativeImportLooking();
        int result = 5;
        try {
            // These fields outlive an import, so they are cleared before a new search.
            romfsImageDir = null;
            romfsImage = null;
            romfs = null;
            exefs = null;
            preGame = null;
            preId = null;
            preLib = null;
            listedTwice = 0;
            searched = 0;
            packages = false;
            find(tree, treeRoot(tree), 0);
            if (exefs == null || (romfs == null && romfsImage == null)) {
                nativeImportDone(packages ? 3 : 2);
                return;
            }
            // the game version, from the head of exefs/main
            Doc main = named(children(tree, exefs.id), "main");
            // The read loops until 72 bytes or end of stream, because one read can return fewer
            // bytes. A shorter file leaves the rest of head zero.
            byte[] head = new byte[72];
            try (InputStream in = getContentResolver().openInputStream(
                    DocumentsContract.buildDocumentUriUsingTree(tree, main.id))) {
                int off = 0;
                while (off < head.length) {
                    int r = in.read(head, off, head.length - off);
                    if (r <= 0) break;
                    off += r;
                }
            }
            // Native gives 0 for a version it doesn't recognise.
            int version = nativeGameVersion(head);
            if (version == 0) {
                nativeImportDone(4);
                return;
            }
            // When a romfs.bin was found, it is used even if a romfs folder was found as well.
            if (romfsImage != null) {
                importImage(tree, version);
                return;
            }
            romfsTree = tree;
            romfsFiles.clear();
            romfsPaths.clear();
            listFiles(tree, romfs, "");
            if (listedTwice > 0)
                Log.w(TAG, "the file provider listed " + listedTwice + " entries twice: once each kept");
            // The text of Version.txt goes to native with the path list, or "" when that file is
            // not listed.
            int versionAt = romfsPaths.indexOf("System/Version.txt");
            if (!nativeCheckRomfs(version, romfsPaths.toArray(new String[0]),
                    versionAt >= 0 ? readText(tree, romfsFiles.get(versionAt)) : "")) {
                romfsFiles.clear();
                romfsPaths.clear();
                nativeImportDone(6);
                return;
            }
            long bytes = 0;
            // addExact throws ArithmeticException on overflow. That is caught below and ends as
            // code 5.
            for (Doc d : romfsFiles) bytes = Math.addExact(bytes, d.size);
            String treeId = DocumentsContract.getTreeDocumentId(tree);
            // Native gets the text after the last ':' of the tree id, for example "Games/Dump"
            // from "primary:Games/Dump", and returns the destination folder.
            File dest = new File(nativeImportBegin(treeId.substring(treeId.lastIndexOf(':') + 1), version));
            reported = 0;
            copied = 0;
            total = Math.addExact(bytes, treeBytes(tree, exefs));
            copyTree(tree, exefs, new File(dest, "exefs"));
            // a game library built before for this version comes along
            if (preLib != null && Integer.toString(version).equals(readText(tree, preGame).trim())) {
                copyDoc(tree, preId, new File(dest, "botwgame.so.id"));
                copyDoc(tree, preLib, new File(dest, "botwgame.so"));
                Log.i(TAG, "game code from the picked folder: " + preLib.size + " bytes");
            }
            nativeImportProgress(copied, total);
            // In place, the romfs files are not built. romfs.link holds the folder path and a
            // newline, and the folder must have a readable System/Version.txt.
            if (importInPlace) {
                String path = treePathFromDocId(romfs.id);
                romfsFiles.clear();
                romfsPaths.clear();
                if (path != null && new File(path, "System/Version.txt").canRead()) {
                    try (OutputStream os = new FileOutputStream(new File(dest, "romfs.link"))) {
                        os.write((path + "\n").getBytes(StandardCharsets.UTF_8));
                    }
                    Log.i(TAG, "game data used in place: " + path);
                    nativeImportDone(0);
                    return;
                }
                nativeImportDetail("this folder can't be used in place (" + (path == null ? romfs.id : path)
                        + "): choose Copy them, or a folder on the phone's storage");
                nativeImportDone(5);
                return;
            }
            int n = romfsFiles.size();
            long[] sizes = new long[n];
            for (int i = 0; i < n; i++) sizes[i] = romfsFiles.get(i).size;
            romfsOpenError = null;
            String failed;
            try {
                failed = nativeBuildRomfs(romfsPaths.toArray(new String[0]), sizes);
            } finally {
                // The client acquired by openRomfsFile is released whether the build returns or
                // throws.
                closeRomfsClient();
            }
            romfsFiles.clear();
            romfsPaths.clear();
            if (failed != null) {
                // The detail is sent only when openRomfsFile hit a failure. Otherwise just the log
                // gets the message.
                if (romfsOpenError != null) nativeImportDetail(failed + " - " + romfsOpenError);
                Log.e(TAG, "game data image: " + failed);
                nativeImportDone(5);
                return;
            }
            result = 0;
        } catch (Exception e) {
            Log.e(TAG, "game files: " + e);
            nativeImportDetail(e.getClass().getSimpleName() + (e.getMessage() != null ? ": " + e.getMessage() : ""));
        }
        nativeImportDone(result);
    }

    /**
     * The caller receives the fd and owns it.
     */
    private int docFd(Uri tree, Doc d) throws IOException {
        ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(
                DocumentsContract.buildDocumentUriUsingTree(tree, d.id), "r");
        if (pfd == null) throw new IOException("Could not open " + d.name);
        return pfd.detachFd();
    }

    /** The game data as a romfs.bin image: used in place, or copied. */
    private void importImage(Uri tree, int version) throws IOException {
        // The image is checked by fd before anything is copied. A rejected image reports 6.
        if (!nativeCheckRomfsImage(version, docFd(tree, romfsImage))) {
            nativeImportDone(6);
            return;
        }
        String path = null;
        if (importInPlace) {
            String dir = treePathFromDocId(romfsImageDir.id);
            if (dir != null) path = new File(dir, romfsImage.name).getPath();
            // In place needs a filesystem path that this process can read. Otherwise code 5 is
            // reported with a detail line.
            if (path == null || !new File(path).canRead()) {
                nativeImportDetail("this romfs.bin can't be used in place (" + (path == null ? romfsImage.id : path)
                        + "): choose Copy them, or a folder on the phone's storage");
                nativeImportDone(5);
                return;
            }
        }
        String treeId = DocumentsContract.getTreeDocumentId(tree);
        File dest = new File(nativeImportBegin(treeId.substring(treeId.lastIndexOf(':') + 1), version));
        reported = 0;
        copied = 0;
        // The image's size counts toward the total only when it is copied.
        total = Math.addExact(path == null ? Math.max(romfsImage.size, 0) : 0, treeBytes(tree, exefs));
        copyTree(tree, exefs, new File(dest, "exefs"));
        if (preLib != null && Integer.toString(version).equals(readText(tree, preGame).trim())) {
            copyDoc(tree, preId, new File(dest, "botwgame.so.id"));
            copyDoc(tree, preLib, new File(dest, "botwgame.so"));
            Log.i(TAG, "game code from the picked folder: " + preLib.size + " bytes");
        }
        nativeImportProgress(copied, total);
        int fd;
        if (path != null) {
            try (OutputStream os = new FileOutputStream(new File(dest, "romfs.link"))) {
                os.write((path + "\n").getBytes(StandardCharsets.UTF_8));
            }
            Log.i(TAG, "game data used in place: " + path);
            // Even in place, native gets an fd opened through the provider, while romfs.link keeps
            // the path for later.
            fd = docFd(tree, romfsImage);
        } else {
            File image = new File(dest, "romfs.bin");
            try (InputStream in = getContentResolver().openInputStream(
                    DocumentsContract.buildDocumentUriUsingTree(tree, romfsImage.id));
                 OutputStream os = new FileOutputStream(image)) {
                if (in == null) throw new IOException("Could not open " + romfsImage.name);
                byte[] b = new byte[1 << 20];
                for (int r; (r = in.read(b)) > 0; ) {
                    os.write(b, 0, r);
                    copied += r;
                    if (copied - reported > (16L << 20)) {
                        reported = copied;
                        nativeImportProgress(copied, total);
                    }
                }
            }
            // A known size that differs from the copied length throws, which importGame reports as
            // code 5.
            if (romfsImage.size >= 0 && image.length() != romfsImage.size)
                throw new IOException("romfs.bin copied " + image.length() + " of its " + romfsImage.size
                        + " bytes: check free storage");
            Log.i(TAG, "game data copied: " + image.length() + " bytes");
            // Opened read-only, and the fd is given to native.
            fd = ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY).detachFd();
        }
        nativeImportProgress(total, total);
        // A non-null return is an error message. It ends as code 5.
        if (nativeImageLoose(fd) != null) {
            nativeImportDone(5);
            return;
        }
        nativeImportDone(0);
    }

    // ── drivers ─────────────────────────────────────────────────────────

    private void importDriver(Uri uri) {
        // "" tells native the pick was not a driver. Otherwise native gets the file name.
        nativeDriverPicked(installDriver(this, uri));
    }

    /** Copy a picked driver into the drivers folder under its own name;
     *  returns that name, or "" when it is not a driver. */
    static String installDriver(Context context, Uri uri) {
        // The name must end in .so, .zip or .adpkg, in any case. A provider without a name gives
        // "driver.zip". Earlier drivers are deleted first, and a file that is neither a zip nor
        // ELF is removed again.
        String name = "driver.zip";
        try (Cursor c = context.getContentResolver().query(uri,
                new String[]{ OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            // only the last part of the name: the copy stays in the drivers folder
            if (c != null && c.moveToFirst() && !c.isNull(0)) name = new File(c.getString(0)).getName();
        } catch (Exception ignored) {}
        if (!DRIVER_FILE.matcher(name).find()) return "";
        try {
            File dir = new File(context.getExternalFilesDir(null), "drivers");
            deleteTree(dir);
            dir.mkdirs();
            File file = new File(dir, name);
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                copy(in, file);
            }
            if (driverKind(file) == 0) {
                deleteTree(dir);
                return "";
            }
            return name;
        } catch (Exception e) {
            Log.e(TAG, "driver: " + e);
            return "";
        }
    }

    /** The highest refresh rate the display offers at its current
     *  resolution; 0 when unknown. */
    public static float maxRefreshRate() {
        // Example: modes 1080×2400 at 60, 90 and 120 Hz and 720×1600 at 144 Hz with the current
        // mode at 1080×2400 give 120. Any failure gives 0.
        VelroLorActivity a = self;
        if (a == null) return 0;
        try {
            Display d = a.getDisplay();
            if (d == null) return 0;
            Display.Mode cur = d.getMode();
            float best = 0;
            for (Display.Mode m : d.getSupportedModes())
                if (m.getPhysicalWidth() == cur.getPhysicalWidth()
                        && m.getPhysicalHeight() == cur.getPhysicalHeight())
                    best = Math.max(best, m.getRefreshRate());
            return best;
        } catch (Throwable t) {
            Log.w(TAG, "maxRefreshRate: " + t);
            return 0;
        }
    }

    // ── mods ────────────────────────────────────────────────────────────

    /** Import a mod folder used in place; that needs all-files access. */
    public static void importModInPlace(String customModsDir) {
        // Without all-files access, the settings page opens and native gets a "0|" message. No
        // picker is shown.
        if (!Environment.isExternalStorageManager()) {
            self.runOnUiThread(() -> self.startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + self.getPackageName()))));
            nativeModImportDone("0|Allow VelroLor to access all files (the page Android just opened), then import the mod again.");
            return;
        }
        // importMod clears modInPlace and posts the picker, so the flag is set after the call.
        importMod(customModsDir);
        modInPlace = true;
    }

    /** Import a mod folder (romfs and/or exefs) the user selects into the
     *  mods dir; the copy runs off the UI thread. */
    public static void importMod(String customModsDir) {
        // modsDir is replaced on every call. null makes importMod(Uri) use external files/mods.
        modInPlace = false;
        modsDir = customModsDir; // set on every import call
        self.runOnUiThread(() -> {
            try { self.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQ_MOD); }
            catch (Exception e) {
                nativeModImportDone("0|" + e.getMessage());
            }
        });
    }

    /**
     * A folder holding a romfs or exefs folder is the mod. The search covers the picked folder and
     * three levels below it.
     */
    private Doc modFolder(Uri tree, Doc dir, int depth) {
        List<Doc> kids = children(tree, dir.id);
        Doc r = named(kids, "romfs"), ex = named(kids, "exefs");
        if ((r != null && r.dir) || (ex != null && ex.dir)) return dir;
        if (depth >= 3) return null;
        for (Doc k : kids) {
            if (!k.dir) continue;
            Doc hit = modFolder(tree, k, depth + 1);
            if (hit != null) return hit;
        }
        return null;
    }

    /** A missing name, or one containing '/' or being "..", which would reach outside the
     *  target folder: the copies leave such a document out. */
    private static boolean strayName(String name) {
        // Names are checked one path segment at a time, so rejecting '/' and ".." keeps each copy
        // inside its parent folder.
        return name == null || name.contains("/") || name.equals("..");
    }

    private void copyDocs(Uri tree, Doc dir, File to) throws IOException {
        // An existing folder is fine. Otherwise a failure to create it throws.
        if (!to.isDirectory() && !to.mkdirs()) throw new IOException("Could not create " + to.getName());
        for (Doc k : children(tree, dir.id)) {
            if (strayName(k.name)) continue;
            if (k.dir) copyDocs(tree, k, new File(to, k.name));
            else copyDoc(tree, k, new File(to, k.name));
        }
    }

    /**
     * openInputStream can return null, which here throws with the document's name.
     */
    private void copyDoc(Uri tree, Doc k, File target) throws IOException {
        try (InputStream in = getContentResolver().openInputStream(DocumentsContract.buildDocumentUriUsingTree(tree, k.id))) {
            if (in == null) throw new IOException("Could not open " + k.name);
            copy(in, target);
        }
    }

    /**
     * Finds the mod folder, cleans its name, then either writes a .link file with its path or
     * copies romfs, exefs and top-level .txt files through a temporary folder. Native gets
     * "1|name" or "0|reason".
     */
    private void importMod(Uri tree) {
        File tempDir = null;
        try {
            Doc root = new Doc();
            root.id = DocumentsContract.getTreeDocumentId(tree);
            root.dir = true;
            // the picked folder's own name, for a mod right at its top
            try (Cursor cur = getContentResolver().query(
                    DocumentsContract.buildDocumentUriUsingTree(tree, root.id),
                    new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
                if (cur != null && cur.moveToFirst()) root.name = cur.getString(0);
            }
            Doc modRoot = modFolder(tree, root, 0);
            if (modRoot == null) { nativeModImportDone("0|No romfs or exefs folder in the selected folder."); return; }
            // Example: "My Mod: v2!" becomes "My Mod_ v2_". Only letters, digits, space, '.', '_',
            // '(', ')' and '-' are kept. An empty name or one with a leading dot becomes "mod".
            String raw = modRoot.name == null ? "mod" : modRoot.name.replaceAll("[^A-Za-z0-9 ._()\\-]", "_").trim();
            String name = raw.isEmpty() || raw.startsWith(".") ? "mod" : raw;
            if (name.length() > 80) name = name.substring(0, 80);
            // The custom folder is used when importMod(String) gave one; otherwise external
            // files/mods.
            File dir = new File(modsDir == null ? new File(getExternalFilesDir(null), "mods").getPath() : modsDir);
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Could not create the mods folder.");
            if (modInPlace) {
                String path = treePathFromDocId(modRoot.id);
                // In place needs a real path whose romfs or exefs folder is visible to this
                // process.
                if (path == null || (!new File(path, "romfs").isDirectory()
                        && !new File(path, "exefs").isDirectory())) throw new IOException("This folder can't be used in place; choose Game files: Copy them, or a folder on the phone's storage.");
                // A copied version under the same name is removed, so only the link stays.
                deleteTree(new File(dir, name));
                try (OutputStream os = new FileOutputStream(new File(dir, name + ".link"))) {
                    os.write((path + "\n").getBytes(StandardCharsets.UTF_8));
                }
                nativeModImportDone("1|" + name);
                return;
            }
            // A copied import supersedes any earlier link-backed version.
            new File(dir, name + ".link").delete();
            // Files go into ".import-<name>" and are renamed into place only when every copy has
            // worked. The finally deletes this folder on failure.
            tempDir = new File(dir, ".import-" + name);
            deleteTree(tempDir);
            Doc romfs = named(children(tree, modRoot.id), "romfs");
            Doc exefs = named(children(tree, modRoot.id), "exefs");
            if (romfs != null && romfs.dir) copyDocs(tree, romfs, new File(tempDir, "romfs"));
            if (exefs != null && exefs.dir) copyDocs(tree, exefs, new File(tempDir, "exefs"));
            for (Doc k : children(tree, modRoot.id)) {
                // Top-level .txt files are copied too, matched case-insensitively. Other top-level
                // files are left out.
                if (k.dir || strayName(k.name) || !k.name.toLowerCase().endsWith(".txt")) continue;
                copyDoc(tree, k, new File(tempDir, k.name));
            }
            File finalDir = new File(dir, name);
            // The old version is deleted before the rename. renameTo does not replace a non-empty
            // folder.
            deleteTree(finalDir);
            if (!tempDir.renameTo(finalDir)) throw new IOException("Could not move the mod into place.");
            // Cleared so the finally does not delete the mod that just moved into place.
            tempDir = null;
            nativeModImportDone("1|" + name);
        } catch (Exception e) {
            Log.e(TAG, "mod import", e);
            nativeModImportDone("0|" + e.getMessage());
        } finally {
            if (tempDir != null) deleteTree(tempDir);
        }
    }

    /**
     * Deletes depth first, and failures are ignored. A missing path does nothing.
     */
    private static void deleteTree(File p) {
        File[] kids = p.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        p.delete();
    }

    /**
     * size is -1 when the provider gives none. name may be null, and dir comes from the directory
     * MIME type.
     */
    private static final class Doc { String id, name; boolean dir; long size; }

    // the variables a relaunch from recents applies again
    static final List<String> KEEP_FROM_RECENTS = Arrays.asList(
            "LARECOMP_DATA_ROOT", "LARECOMP_GAME_LIB", "LARECOMP_SAVE_SEED", "LARECOMP_NO_LAUNCHER");
    /**
     * Static, so the same lock object is reused across calls. Both setters are synchronized on the
     * class.
     */
    private static WifiManager.MulticastLock multicastLock;
    private static WifiManager.WifiLock wifiLock;

    public static synchronized void setMulticastLock(boolean on) {
        if (self == null) return;
        try {
            // a failure here is logged, never thrown
            if (on) {
                if (multicastLock == null) {
                    WifiManager wm = (WifiManager) self.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    if (wm == null) return;
                    multicastLock = wm.createMulticastLock("botwrecomp-coop");
                    // Not reference counted, so one release undoes any number of acquires, and the
                    // isHeld checks keep the calls balanced.
                    multicastLock.setReferenceCounted(false);
                }
                if (!multicastLock.isHeld()) multicastLock.acquire();
            } else if (multicastLock != null && multicastLock.isHeld()) {
                multicastLock.release();
            }
        } catch (Throwable t) {
            Log.w(TAG, "setMulticastLock: " + t);
        }
    }

    // A low-latency Wi-Fi lock, held while co-op is on.
    public static synchronized void setWifiLock(boolean on) {
        if (self == null) return;
        try {
            if (on) {
                if (wifiLock == null) {
                    WifiManager wm = (WifiManager) self.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    if (wm == null) return;
                    // Created once with the low-latency mode and reused by later calls.
                    wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "botwrecomp-coop");
                    wifiLock.setReferenceCounted(false);
                }
                if (!wifiLock.isHeld()) wifiLock.acquire();
            } else if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        } catch (Throwable t) {
            Log.w(TAG, "setWifiLock: " + t);
        }
    }

    /**
     * Vibrate the phone for ms milliseconds at amplitude amp (1-255, where
     * the vibrator supports it); amp 0 or less stops it.
     */
    public static void vibrateDevice(int amp, int ms) {
        if (self==null) return;
        try {
            Vibrator v;
            // From API 31 (S), the vibrator comes from VibratorManager. Earlier versions use the
            // VIBRATOR_SERVICE lookup.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) {
                VibratorManager vm = (VibratorManager)self.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                v = vm!=null ? vm.getDefaultVibrator() : null;
            } else {
                v = (Vibrator)self.getSystemService(Context.VIBRATOR_SERVICE);
            }
            if (v==null || !v.hasVibrator()) return;
            if (amp<=0) { v.cancel(); return; }
            // Example: 300 is clamped to 255 and 0.5 cannot occur. Without amplitude control, -1
            // asks for the default amplitude.
            int a = v.hasAmplitudeControl() ? Math.max(1, Math.min(255, amp)) : -1;
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME).build();
            // createOneShot throws for ms ≤ 0. The catch below logs it and nothing vibrates.
            v.vibrate(VibrationEffect.createOneShot(ms, a), attrs);
        } catch (Throwable t) {
            Log.w(TAG, "vibrateDevice: " + t);
        }
    }

    /** Show the driver error dialog with native's message, and block the
     *  calling thread until it is closed. */
    private static final Object dlgLock = new Object();
    /**
     * dlgDone and dlgText are only touched under dlgLock.
     */
    private static boolean dlgDone;
    private static String dlgText;

    /**
     * Blocks until the Close button sets dlgDone. It must not run on the UI thread, which has to
     * show the dialog. An interrupt ends the wait early, still returning true. It returns false
     * when there is no activity.
     */
    public static boolean driverErrorDialog(String message) {
        if (self == null) return false;
        synchronized (dlgLock) {
            dlgDone = false;
            dlgText = message;
        }
        // null means no extra problem line on the first showing.
        self.runOnUiThread(() -> self.showDriverError(null));
        synchronized (dlgLock) {
            while (!dlgDone) {
                try { dlgLock.wait(); } catch (InterruptedException ignored) { break; }
            }
            return true;
        }
    }

    /** The driver error dialog: install a driver, close, or, while a custom
     *  driver is there, go back to the system one. problem, when set, is a
     *  line saying why the dialog is shown again. */
    private void showDriverError(String problem) {
        // The intro string, native's message, and the reason for showing it again when there is
        // one.
        String message = getString(R.string.driver_error_intro) + "\n" + dlgText
                + (problem != null ? "\n\n" + problem : "");
        AlertDialog.Builder b = new AlertDialog.Builder(this,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(R.string.driver_error_title).setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.driver_install, (d, w) -> {
                    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
                    // The picker's result comes back as REQ_DRIVER_RECOVER, which either restarts
                    // the app or shows this dialog again.
                    try { startActivityForResult(i, REQ_DRIVER_RECOVER); }
                    catch (Exception e) { Log.e(TAG, "file picker: " + e);
                        // no picker: say so and put the dialog back
                        showDriverError(getString(R.string.driver_not_a_package)); }
                })
                .setNegativeButton(R.string.driver_close, (d, w) -> {
                    // Wakes the thread waiting in driverErrorDialog. Install and the system-driver
                    // button do not, since they lead to the dialog again or to a restart.
                    synchronized (dlgLock) { dlgDone = true; dlgLock.notifyAll(); }
                });
        // The system-driver button is offered only while a picked driver file is in the drivers
        // folder.
        File[] kept = new File(getExternalFilesDir(null), "drivers")
                .listFiles((dir, name) -> DRIVER_FILE.matcher(name).find());
        if (kept != null && kept.length > 0)
            b.setNeutralButton(R.string.driver_system, (d, w) -> { dropCustomDriver(); restartApp(); });
        b.show();
    }

    /**
     * find with '$' matches the extension at the end of the name, in any case. "mine.ZIP" matches,
     * "mine.zip.bak" does not.
     */
    private static final Pattern DRIVER_FILE = Pattern.compile("\\.(so|zip|adpkg)$", Pattern.CASE_INSENSITIVE);

    /**
     * 1 for a file starting with the zip header "PK\3\4", 2 for one starting with ELF's 0x7f
     * "ELF", and 0 otherwise or when fewer than four bytes are read.
     */
    private static int driverKind(File f) throws IOException {
        byte[] m = new byte[4];
        try (InputStream in = new FileInputStream(f)) {
            if (in.read(m) != 4) return 0;
        }
        if (m[0] == 'P' && m[1] == 'K' && m[2] == 3 && m[3] == 4) return 1;         // zip package
        if (m[0] == 0x7f && m[1] == 'E' && m[2] == 'L' && m[3] == 'F') return 2;    // ELF library
        return 0;
    }

    /** The picked driver, unpacked into files/drivers/<name>/ once per pick;
     *  null when there is none. */
    private File customDriver() throws IOException {
        // The first file in sorted order is used. It is unpacked into files/drivers/ under its
        // name without the extension, so "mine.zip" unpacks into files/drivers/mine.
        File lib = null;
        File picked = new File(getExternalFilesDir(null), "drivers");
        picked.mkdirs();
        File[] found = picked.listFiles((d, n) -> DRIVER_FILE.matcher(n).find());
        if (found == null || found.length == 0) return null;
        Arrays.sort(found);
        File src = found[0];
        File dir = new File(getFilesDir(), "drivers/" + DRIVER_FILE.matcher(src.getName()).replaceAll(""));
        // .source: the pick's size and mtime, and the library it unpacked to
        File source = new File(dir, ".source");
        // .source holds "size:mtime" of the pick and, on a second line, the library's file name.
        String id = src.length() + ":" + src.lastModified();
        String[] kept = source.exists() ? readSmall(source).split("\n") : new String[0];
        File keptLib = kept.length == 2 ? new File(dir, kept[1]) : null;
        // The earlier unpack is reused only when the pick is unchanged and its library file is
        // still there.
        if (keptLib != null && id.equals(kept[0]) && keptLib.exists()) return keptLib;
        deleteTree(dir);
        dir.mkdirs();
        int kind = driverKind(src);
        if (kind == 2) {
            try (InputStream in = new FileInputStream(src)) {
                // A bare ELF keeps its name when it ends in .so. Otherwise, for example with
                // .adpkg, it is saved as libvulkan_custom.so.
                lib = copy(in, new File(dir,
                        src.getName().toLowerCase().endsWith(".so") ? src.getName() : "libvulkan_custom.so"));
            }
        } else if (kind == 1) {
            // the library meta.json names, else one with "vulkan" in its
            // name, else the last .so
            String libName = null;
            File vulkan = null, last = null;
            try (ZipInputStream zin = new ZipInputStream(new FileInputStream(src))) {
                for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                    // Entry paths are flattened to their last segment. A .so name found twice in
                    // the zip is written twice, and the later one stays.
                    String n = new File(e.getName()).getName();
                    if (e.isDirectory()) continue;
                    if (n.equals("meta.json")) {
                        try {
                            // readAll reads only the current entry. A meta.json that is not valid
                            // JSON is logged and ignored.
                            libName = new JSONObject(new String(readAll(zin))).optString("libraryName", null);
                        } catch (JSONException je) {
                            Log.w(TAG, "driver meta.json: " + je);
                        }
                        continue;
                    }
                    if (n.endsWith(".so")) {
                        // copyNoClose leaves the zip stream open, so the loop can move on to the
                        // next entry.
                        last = copyNoClose(zin, new File(dir, n));
                        if (n.contains("vulkan")) vulkan = last;
                    }
                }
            }
            // Only the last segment of libraryName is used, because the libraries were flattened
            // above.
            if (libName != null) lib = new File(dir, new File(libName).getName());
            if (lib == null || !lib.exists()) lib = vulkan != null ? vulkan : last;
        } else {
            Log.w(TAG, "Vulkan driver: " + src.getName() + " is neither a zip nor a library");
        }
        // .source is written only when a library was found, so a failed unpack is tried again at
        // the next launch.
        if (lib != null) {
            try (OutputStream os = new FileOutputStream(source)) {
                os.write((id + "\n" + lib.getName()).getBytes());
            }
        }
        Log.i(TAG, "Vulkan driver: " + src.getName() + " -> " + lib);
        return lib;
    }

    /**
     * Entries directly under assetDir are copied as files, overwriting copies from earlier
     * launches. Nothing deeper is walked.
     */
    private void copyAssets(String assetDir, File dir) throws IOException {
        AssetManager am = getAssets();
        String[] names = am.list(assetDir);
        if (names == null) return;
        dir.mkdirs();
        for (String n : names) {
            try (InputStream in = am.open(assetDir + "/" + n)) {
                copy(in, new File(dir, n));
            }
        }
    }

    private static String readSmall(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            return new String(readAll(in));
        }
    }

    /**
     * Reads until read returns 0 or -1. The caller closes the stream.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int r; (r = in.read(b)) > 0; ) out.write(b, 0, r);
        return out.toByteArray();
    }

    private static File copy(InputStream in, File dest) throws IOException {
        return copyNoClose(in, dest);
    }

    /** Write the rest of in to dest; in stays open (it may be a zip entry). */
    private static File copyNoClose(InputStream in, File dest) throws IOException {
        // dest is created or truncated. The caller keeps ownership of in.
        try (OutputStream out = new FileOutputStream(dest)) {
            byte[] b = new byte[65536];
            for (int r; (r = in.read(b)) > 0; ) out.write(b, 0, r);
        }
        return dest;
    }

    /**
     * Copy src to dest when dest is missing, a different size or older.
     */
    private static void copyIfChanged(File src, File dest) throws IOException {
        // Example: a 10 MB source against a 10 MB copy with an equal or newer mtime is skipped. A
        // size change or a newer source is copied.
        if (!src.exists()) return;
        if (dest.exists() && dest.length() == src.length()
                && dest.lastModified() >= src.lastModified()) return;
        try (InputStream in = new FileInputStream(src)) {
            copy(in, dest);
        }
        Log.i(TAG, "copied " + src + " -> " + dest);
    }

    private String appLine() {
        String v = "?";
        try {
            PackageInfo p = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The result reads as versionName, the version code in brackets, then maker, model,
            // Android release and API level. "?" stands in when the package lookup fails.
            v = p.versionName + " (versionCode " + p.getLongVersionCode() + ")";
        } catch (Exception ignored) {}
        return v + ", " + Build.MANUFACTURER + " " + Build.MODEL
                + ", Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    /** How the previous process ended, from the system's exit record; "" when unknown. */
    private String lastExit() {
        try {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            // Asks only for the latest exit record of this package.
            List<ApplicationExitInfo> r = am.getHistoricalProcessExitReasons(getPackageName(), 0, 1);
            if (r.isEmpty()) return "";
            ApplicationExitInfo e = r.get(0);
            int reason = e.getReason();
            // The reason is printed by name when it indexes EXIT_REASONS, otherwise "?". PSS and
            // RSS are reported in kB and shown in MB.
            return String.format(Locale.ROOT, "%s (reason %d, status %d) at %tF %<tT, pss %d MB, rss %d MB: %s",
                    reason >= 0 && reason < EXIT_REASONS.length ? EXIT_REASONS[reason] : "?",
                    reason, e.getStatus(), e.getTimestamp(), e.getPss() / 1024, e.getRss() / 1024,
                    e.getDescription());
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * The indices follow ApplicationExitInfo's REASON_* constants 0 to 16, so a reason value is
     * looked up directly.
     */
    private static final String[] EXIT_REASONS = {
            "unknown", "exit self", "signaled", "low memory", "crash", "native crash",
            "not responding", "initialization failure", "permission change",
            "excessive resource usage", "user requested", "user stopped",
            "dependency died", "other", "freezer", "package state change",
            "package updated"
    };

    /**
     * The system boot count now and at the previous session, to tell a
     * reboot apart from the app ending; worked out once per process.
     */
    private synchronized String bootState() {
        // Example: a boot count of 42 with 41 stored reports a reboot between sessions. An equal
        // count means the same boot, a lower one a reset counter, and -1 on either side means
        // unknown.
        if (bootState != null) return bootState;
        int bootCount = -1;
        try {
            bootCount = Settings.Global.getInt(getContentResolver(), Settings.Global.BOOT_COUNT, -1);
        } catch (Exception ignored) {
        }

        SharedPreferences prefs = getSharedPreferences("crash_diagnostics", MODE_PRIVATE);
        int previousBootCount = prefs.getInt("boot_count", -1);

        String state = "boot count " + bootCount + ", previous session " + previousBootCount
                + ", uptime " + (SystemClock.elapsedRealtime() / 1000) + " s; ";
        if (bootCount < 0 || previousBootCount < 0)
            state += "reboot status unknown";
        else if (bootCount > previousBootCount)
            state += "system rebooted between sessions";
        else if (bootCount == previousBootCount)
            state += "same system boot";
        else
            state += "boot counter reset";

        // Cached before the new count is stored, so later calls in this process return this
        // comparison instead of comparing against the count just written.
        bootState = state;
        // commit, so the count is on disk before anything can end the process
        if (!prefs.edit().putInt("boot_count", bootCount).commit())
            Log.w(TAG, "could not persist boot counter for crash diagnostics");
        return state;
    }

    /**
     * Pass the system's memory warning on to native, with the device's and
     * this process's memory figures.
     */
    @Override
    public void onTrimMemory(int level) {
        // Both sets of figures are passed on: the device's available, total and threshold memory
        // with its low-memory flag, and this process's total PSS in kB. UnsatisfiedLinkError is
        // caught in case native is not loaded yet.
        super.onTrimMemory(level);
        try {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(info);
            Debug.MemoryInfo mine = new Debug.MemoryInfo();
            Debug.getMemoryInfo(mine);
            nativeMemoryPressure(level, info.availMem, info.totalMem, info.threshold,
                    info.lowMemory, mine.getTotalPss());
        } catch (Exception | UnsatisfiedLinkError e) {
            Log.w(TAG, "memory pressure level " + level + " (details unavailable)");
        }
    }

    /**
     * Returns 0 for a game version it doesn't recognise, which importGame reports as code 4.
     */
    private static native int nativeGameVersion(byte[] codeHead);
    private static native void nativeImportLooking();
    /**
     * Returns the path of the folder the import writes into.
     */
    private static native String nativeImportBegin(String name, int gameVersion);
    private static native void nativeImportProgress(long copied, long total);
    private static native void nativeImportDone(int code);
    private static native void nativeImportSearched(int dirs);
    /**
     * Native reads the files by index through openRomfsFile. null means success, and otherwise the
     * return is the failure message.
     */
    private native String nativeBuildRomfs(String[] paths, long[] sizes);
    private native String nativeBuildDlc(String[] paths, long[] sizes);
    /**
     * false makes importGame report code 6.
     */
    private static native boolean nativeCheckRomfs(int gameVersion, String[] paths, String version);
    private static native boolean nativeCheckRomfsImage(int gameVersion, int fd);
    // the copied or in-place romfs.bin, by fd; non-null is an error
    private static native String nativeImageLoose(int fd);
    private static native void nativeModImportDone(String msg);
    // battery and thermal readings, once a second
    private static native void nativeDeviceStats(float batC, float batPct, float curW, int thermalStatus, float headroom, int plugged);
    private static native void nativeMemoryPressure(int level, long availMem, long totalMem, long threshold,
            boolean lowMemory, int totalPss);
    private static native String nativeSaveDir();
    private static native void nativeLogFolderPicked(String name);

    /** The Lossless.dll copy is in place (0, with its path), the pick was
     *  dismissed (1), or it failed (2, with why). */
    private static native void nativeLsfgImported(int code, String path);
}
