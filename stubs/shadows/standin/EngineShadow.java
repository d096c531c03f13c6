/*
 * Robolectric shadow whose methods stand in for VelroLorActivity's native calls. Most of them only
 * append { name, arguments... } to the shared synchronized calls list, which tests poll with
 * calls(name) and clear with reset(). Descriptors the app hands over are wrapped by descriptor()
 * and read to the end. build() calls the activity's openRomfsFile for each index and compares the
 * bytes read with the expected size. nativeGameVersion answers 160 only for code that starts with
 * "NSO0". The game and save folders are real folders under external files, and nativeSaveDir is
 * not recorded.
 */
package standin;

import android.app.Application;

import com.velrolor.VelroLorActivity;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Stand-in for the native engine (libmain.so), which cannot exist here: it implements every
 * native method of VelroLorActivity as a Robolectric shadow. Each call is kept in {@link #calls}
 * with its arguments, in order. Files handed over by descriptor are really read, the game folder
 * and the save folder are real folders under the app's external files.
 */
@Implements(VelroLorActivity.class)
public class EngineShadow extends ShadowActivity {
    /** The game version this engine knows: v1.6.0. */
    public static final int GAME_VERSION = 160;

    /** Every call from the app, as { name, arguments... }. */
    public static final List<Object[]> calls = Collections.synchronizedList(new ArrayList<>());

    @RealObject private VelroLorActivity activity;

    public static void reset() {
        calls.clear();
    }

    static void record(String name, Object... args) {
        Object[] call = new Object[args.length + 1];
        call[0] = name;
        System.arraycopy(args, 0, call, 1, args.length);
        calls.add(call);
    }

    /** The calls of one name, oldest first. */
    public static List<Object[]> calls(String name) {
        List<Object[]> out = new ArrayList<>();
        synchronized (calls) {
            for (Object[] c : calls) if (c[0].equals(name)) out.add(c);
        }
        return out;
    }

    private static File externalFiles() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getExternalFilesDir(null);
    }

    /** Reads all of a descriptor handed over by the app, then closes it. */
    public static byte[] readFd(int fd) throws IOException {
        try (InputStream in = new FileInputStream(descriptor(fd))) {
            return in.readAllBytes();
        }
    }

    /** A java.io.FileDescriptor that owns the raw descriptor fd. */
    public static FileDescriptor descriptor(int fd) {
        if (fd < 0) throw new IllegalArgumentException("no descriptor: " + fd);
        try {
            FileDescriptor d = new FileDescriptor();
            Field f = FileDescriptor.class.getDeclaredField("fd");
            f.setAccessible(true);
            f.setInt(d, fd);
            return d;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected static int nativeGameVersion(byte[] codeHead) {
        record("nativeGameVersion", (Object) codeHead);
        boolean nso = codeHead.length >= 4
                && new String(codeHead, 0, 4, StandardCharsets.US_ASCII).equals("NSO0");
        return nso ? GAME_VERSION : 0;
    }

    @Implementation
    protected static void nativeImportLooking() {
        record("nativeImportLooking");
    }

    @Implementation
    protected static String nativeImportBegin(String name, int gameVersion) {
        File dir = new File(externalFiles(), "games/v" + gameVersion);
        dir.mkdirs();
        record("nativeImportBegin", name, gameVersion, dir.getAbsolutePath());
        return dir.getAbsolutePath();
    }

    @Implementation
    protected static void nativeImportProgress(long copied, long total) {
        record("nativeImportProgress", copied, total);
    }

    @Implementation
    protected static void nativeImportDone(int code) {
        record("nativeImportDone", code);
    }

    @Implementation
    protected static void nativeImportSearched(int dirs) {
        record("nativeImportSearched", dirs);
    }

    @Implementation
    protected static void nativeImportDetail(String detail) {
        record("nativeImportDetail", detail);
    }

    /** Reads every listed file through openRomfsFile and checks its size. */
    private String build(String name, String[] paths, long[] sizes) {
        record(name, paths, sizes);
        ActivityReflector app = reflector(ActivityReflector.class, activity);
        for (int i = 0; i < paths.length; i++) {
            int fd = app.openRomfsFile(i);
            if (fd < 0) return paths[i] + ": could not be opened";
            try {
                long read = readFd(fd).length;
                if (read != sizes[i]) return paths[i] + ": read " + read + " of " + sizes[i] + " bytes";
            } catch (IOException e) {
                return paths[i] + ": " + e.getMessage();
            }
        }
        return null;
    }

    @Implementation
    protected String nativeBuildRomfs(String[] paths, long[] sizes) {
        return build("nativeBuildRomfs", paths, sizes);
    }

    @Implementation
    protected String nativeBuildDlc(String[] paths, long[] sizes) {
        return build("nativeBuildDlc", paths, sizes);
    }

    @Implementation
    protected static boolean nativeCheckRomfs(int gameVersion, String[] paths, String version) {
        record("nativeCheckRomfs", gameVersion, paths, version);
        List<String> list = Arrays.asList(paths);
        return list.contains("System/Version.txt") && list.stream().anyMatch(p -> p.startsWith("Pack/"));
    }

    @Implementation
    protected static boolean nativeCheckRomfsImage(int gameVersion, int fd) {
        try {
            int length = readFd(fd).length;
            record("nativeCheckRomfsImage", gameVersion, length);
            return length > 0;
        } catch (IOException | RuntimeException e) {
            record("nativeCheckRomfsImage", gameVersion, -1);
            return false;
        }
    }

    @Implementation
    protected static String nativeImageLoose(int fd) {
        try {
            int length = readFd(fd).length;
            record("nativeImageLoose", length);
            return length > 0 ? null : "empty image";
        } catch (IOException | RuntimeException e) {
            record("nativeImageLoose", -1);
            return "image: " + e;
        }
    }

    @Implementation
    protected static void nativeModImportDone(String msg) {
        record("nativeModImportDone", msg);
    }

    @Implementation
    protected static void nativeDeviceStats(float batC, float batPct, float curW, int thermalStatus,
            float headroom, int plugged) {
        record("nativeDeviceStats", batC, batPct, curW, thermalStatus, headroom, plugged);
    }

    @Implementation
    protected static void nativeMemoryPressure(int level, long availMem, long totalMem, long threshold,
            boolean lowMemory, int totalPss) {
        record("nativeMemoryPressure", level, availMem, totalMem, threshold, lowMemory, totalPss);
    }

    @Implementation
    public static String nativeSaveDir() {
        return new File(externalFiles(), "v" + GAME_VERSION + "/save").getAbsolutePath() + "/";
    }

    @Implementation
    protected static void nativeSaveDone(int code, String detail) {
        record("nativeSaveDone", code, detail);
    }

    @Implementation
    protected static void nativeDlcDone(int code, String detail) {
        record("nativeDlcDone", code, detail);
    }

    @Implementation
    protected static void nativeDriverPicked(String name) {
        record("nativeDriverPicked", name);
    }

    @Implementation
    protected static void nativeLogFolderPicked(String name) {
        record("nativeLogFolderPicked", name);
    }

    @Implementation
    protected static void nativeLsfgImported(int code, String path) {
        record("nativeLsfgImported", code, path);
    }

    @ForType(VelroLorActivity.class)
    interface ActivityReflector {
        int openRomfsFile(int index);
    }
}
