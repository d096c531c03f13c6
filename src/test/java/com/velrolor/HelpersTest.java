/*
 * Checks the helper calls that the engine makes on VelroLorActivity and the system signals the
 * activity passes on to it. These cover the foreground build service and its progress
 * notification, size-limited downloads, document names and copies, the display refresh rate, Wi-Fi
 * locks, vibration, memory and battery figures, and the logging of the update check. Each test
 * launches a fresh app in start and destroys it in end. Calls into the engine are read back
 * through EngineShadow.calls and Harness.await.
 */
package com.velrolor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.VibratorManager;
import android.util.Log;
import android.view.Display;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorvolin.port135193.Entry;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import standin.EngineShadow;
import standin.FolderProvider;

/** Jobs 11, 12, 13 and 15: the build service, the engine's helpers, system signals, the update check. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    /**
     * Launched fresh before each test, so the recorded engine calls start empty.
     */
    private ActivityController<VelroLorActivity> app;
    private VelroLorActivity a;

    @Before
    public void start() {
        app = Harness.launch(Harness.launcher());
        a = app.get();
    }

    @After
    public void end() {
        app.pause().stop().destroy();
    }

    /**
     * Reads the extras of notification id 1, which holds the build progress; reading it from the
     * NotificationManager shows updates posted after the service went foreground.
     */
    private static Bundle progress(ServiceController<BuildService> service) {
        return shadowOf(service.get().getSystemService(NotificationManager.class)).getNotification(1).extras;
    }

    @Test
    public void buildServiceShowsPerMilleProgressInTheForeground() {
        // Starting asks for the notification permission first, then starts BuildService from the
        // application.
        VelroLorActivity.buildServiceStart();
        Harness.idle(50);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        Intent started = shadowOf(a.getApplication()).getNextStartedService();
        assertEquals(BuildService.class.getName(), started.getComponent().getClassName());

        // Robolectric only records the started service, so the test builds one from the captured
        // intent and runs its start command.
        ServiceController<BuildService> service = Robolectric.buildService(BuildService.class, started).create()
                .startCommand(0, 1);
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("build", shown.getChannelId());
        // Before any progress call the bar is indeterminate.
        assertTrue(shown.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
        // Progress arrives per mille and is shown in percent: 500 becomes 50 of a maximum of 100.
        VelroLorActivity.buildServiceProgress(500);
        assertEquals(50, progress(service).getInt(Notification.EXTRA_PROGRESS));
        assertEquals(100, progress(service).getInt(Notification.EXTRA_PROGRESS_MAX));
        // A negative value switches the bar back to indeterminate.
        VelroLorActivity.buildServiceProgress(-1);
        assertTrue(progress(service).getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
        // 1000 per mille is the full 100.
        VelroLorActivity.buildServiceProgress(1000);
        assertEquals(100, progress(service).getInt(Notification.EXTRA_PROGRESS));

        VelroLorActivity.buildServiceStop();
        assertEquals(BuildService.class.getName(),
                shadowOf(a.getApplication()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        // A new service instance starts indeterminate again, so the destroyed instance's progress
        // is not carried over.
        Notification again = shadowOf(Robolectric.buildService(BuildService.class).create().startCommand(0, 2).get())
                .getLastForegroundNotification();
        assertTrue(again.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
    }

    @Test
    public void downloadWritesOnlyACompleteAnswerWithinItsLimit() throws Exception {
        // Local server on a free port: "/missing" answers 404 and every other path answers with
        // the 12-byte body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = "banner-bytes".getBytes();
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            File dest = new File(a.getCacheDir(), "banner.png");
            assertTrue(VelroLorActivity.download(base + "/banner", dest.getPath(), 100));
            assertEquals("banner-bytes", Harness.read(dest));
            dest.delete();
            // A 404 answer counts as a failure.
            assertFalse(VelroLorActivity.download(base + "/missing", dest.getPath(), 100));
            // The 12-byte answer is over the 5-byte limit and is refused; neither the destination
            // nor its ".part" file is left behind.
            assertFalse(VelroLorActivity.download(base + "/banner", dest.getPath(), 5));
            assertFalse(dest.exists());
            assertFalse(new File(dest.getPath() + ".part").exists());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void helpersAnswerTheEngine() throws Exception {
        assertEquals("1.0", VelroLorActivity.appVersion());
        File home = new File(a.getCacheDir(), "home");
        Harness.write(home, "Banner Art.png", "art");
        FolderProvider.serve("home", home, "");
        String uri = FolderProvider.document("home", "Banner Art.png").toString();
        // documentName gives the provider's display name, spaces included.
        assertEquals("Banner Art.png", VelroLorActivity.documentName(uri));
        File copy = new File(a.getCacheDir(), "copy.png");
        assertTrue(VelroLorActivity.copyDocument(uri, copy.getPath()));
        assertEquals("art", Harness.read(copy));
        Display.Mode cur = a.getDisplay().getMode();
        int w = cur.getPhysicalWidth(), h = cur.getPhysicalHeight();
        // Two modes at the current size and a faster one at double size; maxRefreshRate answers
        // 90, so the 144 Hz mode at another resolution is not counted.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, new Display.Mode(w, h, 60),
                new Display.Mode(w, h, 90), new Display.Mode(w * 2, h * 2, 144));
        assertEquals(90, VelroLorActivity.maxRefreshRate(), 0.01);

        VelroLorActivity.setMulticastLock(true);
        // The locks are static fields, read by reflection to check that they are taken and
        // released.
        WifiManager.MulticastLock multicast = ReflectionHelpers.getStaticField(VelroLorActivity.class, "multicastLock");
        assertTrue(multicast.isHeld());
        VelroLorActivity.setMulticastLock(false);
        assertFalse(multicast.isHeld());
        VelroLorActivity.setWifiLock(true);
        WifiManager.WifiLock wifi = ReflectionHelpers.getStaticField(VelroLorActivity.class, "wifiLock");
        assertTrue(wifi.isHeld());
        VelroLorActivity.setWifiLock(false);
        assertFalse(wifi.isHeld());

        // Amplitude 128 for 40 ms vibrates for 40 ms, and amplitude 0 cancels the vibration.
        VelroLorActivity.vibrateDevice(128, 40);
        android.os.Vibrator vibrator = a.getSystemService(VibratorManager.class).getDefaultVibrator();
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(40, shadowOf(vibrator).getMilliseconds());
        VelroLorActivity.vibrateDevice(0, 40);
        assertTrue(shadowOf(vibrator).isCancelled());
    }

    @Test
    public void memoryAndBatteryFiguresReachTheEngineWhileResumed() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3 GiB available out of 8 GiB; nativeMemoryPressure receives the trim level and both byte
        // counts unchanged as elements 1 to 3.
        memory.availMem = 3L << 30;
        memory.totalMem = 8L << 30;
        shadowOf(a.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        a.onTrimMemory(15);
        Object[] pressure = Harness.await("nativeMemoryPressure", 1);
        assertArrayEquals(new Object[] { 15, 3L << 30, 8L << 30 }, Arrays.copyOfRange(pressure, 1, 4));

        // Temperature is given in tenths of a degree and level over scale: 315 becomes 31.5 and 45
        // of 200 becomes 22.5 percent, while plugged 2 arrives unchanged as element 6.
        a.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315).putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 200).putExtra(BatteryManager.EXTRA_PLUGGED, 2));
        int before = EngineShadow.calls("nativeDeviceStats").size();
        // Advances the main looper's clock by one second so the periodic stats report runs.
        ShadowLooper.idleMainLooper(1000);
        Object[] stats = Harness.await("nativeDeviceStats", before + 1);
        assertArrayEquals(new Object[] { 31.5f, 22.5f }, new Object[] { stats[1], stats[2] });
        assertEquals(2, stats[6]);

        // While paused, no further nativeDeviceStats calls arrive over three seconds; the activity
        // is resumed again before end pauses it.
        app.pause();
        int paused = EngineShadow.calls("nativeDeviceStats").size();
        ShadowLooper.idleMainLooper(3000);
        assertEquals(paused, EngineShadow.calls("nativeDeviceStats").size());
        app.resume();
    }

    @Test
    public void updateCheckRunsAndItsRuntimeExceptionIsLogged() {
        // With a real activity nothing is logged under the tag; with null the runtime exception is
        // logged as a warning.
        Entry.show(a);
        assertTrue(ShadowLog.getLogsForTag("AV-PORT-135193").isEmpty());
        Entry.show(null);
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("AV-PORT-135193").get(0).type);
    }
}
