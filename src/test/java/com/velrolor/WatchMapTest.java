/*
 * Tests for the watch map: its settings dialog, the local HTTP server on port 18880 and the TGA
 * encoding. Settings live in the "watch_map" shared preferences, which the tests read and preset.
 * The dialog is reached by launching with WatchMapServer.ACTION, and the server is probed with raw
 * requests sent from a second thread while the main looper keeps running. The last test calls
 * WatchMapImage.encode directly and checks the size, palette entry and pixel indexes it produces.
 */
package com.velrolor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 14: the watch map server, its settings dialog and the TGA payload. */
@RunWith(RobolectricTestRunner.class)
public class WatchMapTest {
    /**
     * JUnit makes a new instance for every test, so this initializer wipes external files and the
     * engine's recorded calls before each one.
     */
    private final Context ctx = Harness.fresh();
    private final SharedPreferences prefs = ctx.getSharedPreferences("watch_map", Context.MODE_PRIVATE);

    /**
     * Collects every view of the given type in depth-first order, parent before children, so index
     * 0 is the first match in layout order.
     */
    private static <T extends View> List<T> views(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }

    /**
     * The short idle lets the dialog posted during launch be shown before the latest one is
     * fetched.
     */
    private AlertDialog settings() {
        Harness.idle(50);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void settingsDialogSavesAValidAreaAndKeepsItsToken() throws Exception {
        ActivityController<VelroLorActivity> app = Harness.launch(Harness.launcher().setAction(WatchMapServer.ACTION));
        // The token is read after launch, when the activity has already generated it.
        String token = prefs.getString("token", "");
        try {
            AlertDialog dialog = settings();
            assertTrue(token.matches("[0-9a-f]{32}"));
            // The neutral button copies the token to the clipboard.
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            assertEquals(token, ctx.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());

            View box = dialog.getWindow().getDecorView();
            EditText area = views(box, EditText.class, new ArrayList<>()).get(0);
            assertEquals("79.0, 70.0, 95.0, 98.0", area.getText().toString());
            // Each input must be refused with an error while the dialog stays open. The cases are:
            // left greater than right, top equal to bottom, three numbers, a negative number and
            // NaN.
            for (String bad : new String[] { "50, 20, 30, 40", "10, 40, 30, 40", "10, 20, 30", "-1, 20, 30, 40", "NaN, 1, 2, 3" }) {
                area.setError(null);
                area.setText(bad);
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                assertNotNull(bad, area.getError());
                assertTrue(dialog.isShowing());
            }
            // The area is entered in percent and stored as a fraction, so 40.5 becomes 0.405 under
            // "bottom".
            area.setText("10, 20, 30, 40.5");
            views(box, CheckBox.class, new ArrayList<>()).get(0).setChecked(true);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertFalse(dialog.isShowing());
            assertEquals(0.405f, prefs.getFloat("bottom", 0), 1e-6);
            assertTrue(prefs.getBoolean("enabled", false));
            // With the server now enabled, a request without a token gets 403.
            assertEquals(403, get("GET /v1/state.json HTTP/1.1\r\n\r\n").status);

            // A second intent with the same action opens a new dialog instead of reusing the old
            // one.
            app.newIntent(Harness.launcher().setAction(WatchMapServer.ACTION));
            assertTrue(settings() != dialog);
        } finally {
            app.pause().stop().destroy();
        }
        // A new start leaves the existing token alone rather than generating another.
        Harness.start(Harness.launcher()).pause().stop().destroy();
        assertEquals(token, prefs.getString("token", ""));
    }

    private static final class Reply {
        int status;
        byte[] body;
    }

    /** Sends a raw request to the server while the main looper runs. */
    private static Reply get(String request) throws Exception {
        FutureTask<byte[]> answer = new FutureTask<>(() -> {
            try (Socket s = new Socket("127.0.0.1", 18880)) {
                s.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
                // Half-closing the output marks the end of the request. The socket is then read
                // until the server closes the connection.
                s.shutdownOutput();
                return s.getInputStream().readAllBytes();
            }
        });
        new Thread(answer).start();
        while (!answer.isDone()) Harness.idle(10);
        // ISO-8859-1 maps each byte to one char, so indexes in the text match byte offsets in the
        // raw reply.
        String text = new String(answer.get(), StandardCharsets.ISO_8859_1);
        Reply r = new Reply();
        // The status code is read from characters 9 to 11. "HTTP/1.1 " is 9 characters long, so
        // for "HTTP/1.1 200 OK" this gives 200.
        r.status = Integer.parseInt(text.substring(9, 12));
        // The body starts 4 bytes past the first blank line.
        r.body = Arrays.copyOfRange(answer.get(), text.indexOf("\r\n\r\n") + 4, answer.get().length);
        return r;
    }

    @Test
    public void serverAnswersWithTheTokenAndClosesOnPause() throws Exception {
        // The settings are stored before start so the server starts enabled with a known token.
        prefs.edit().putBoolean("enabled", true).putString("token", "0123456789abcdef0123456789abcdef").commit();
        ActivityController<VelroLorActivity> app = Harness.start(Harness.launcher());
        String t = "?token=0123456789abcdef0123456789abcdef";
        try {
            assertEquals(403, get("GET /v1/map.png HTTP/1.1\r\n\r\n").status);
            // A wrong token gets 403 even on an unknown path; 404 appears only once the token
            // matches, so the token is checked first.
            assertEquals(403, get("GET /nope?token=wrong HTTP/1.1\r\n\r\n").status);
            assertEquals(404, get("GET /nope" + t + " HTTP/1.1\r\n\r\n").status);
            // The server answers 400 for a POST, for a request line with no protocol and for
            // headers that never end in a blank line.
            assertEquals(400, get("POST /v1/state.json" + t + " HTTP/1.1\r\n\r\n").status);
            assertEquals(400, get("GET /v1/state.json" + t + "\r\n\r\n").status);
            assertEquals(400, get("GET /v1/state.json" + t + " HTTP/1.1\r\n").status);
            // With no game running, the state is not playing and has no markers.
            assertEquals("{\"playing\":false,\"markers\":[]}",
                    new String(get("GET /v1/state.json" + t + " HTTP/1.1\r\n\r\n").body, StandardCharsets.UTF_8));

            Reply png = get("GET /v1/map.png" + t + " HTTP/1.1\r\n\r\n");
            assertEquals(200, png.status);
            Bitmap map = BitmapFactory.decodeByteArray(png.body, 0, png.body.length);
            assertEquals(240, map.getWidth());
            assertEquals(240, map.getHeight());
            int[] pixels = new int[240 * 240];
            map.getPixels(pixels, 0, 240, 0, 0, 240, 240);
            // The base64 data in map.json must equal what encode makes from the PNG's pixels, so
            // both endpoints serve the same map.
            JSONObject json = new JSONObject(new String(get("GET /v1/map.json" + t + " HTTP/1.1\r\n\r\n").body,
                    StandardCharsets.UTF_8));
            assertEquals("tga-palette-332", json.getString("encoding"));
            assertArrayEquals(WatchMapImage.encode(pixels), Base64.decode(json.getString("data"), Base64.DEFAULT));

            prefs.edit().putBoolean("enabled", false).commit();
            // Disabling the preference gives 503 while the listener is still up, without a
            // restart.
            assertEquals(503, get("GET /v1/state.json" + t + " HTTP/1.1\r\n\r\n").status);
            app.pause();
            // The listener is closed while its thread waits in accept(), and the kernel lets go
            // of the port once that thread wakes, so a connect can still get through a moment later.
            boolean closed = false;
            // The loop tries up to 150 times, each held connection waiting 20 ms, until a connect
            // is refused.
            for (int i = 0; i < 150 && !closed; i++) {
                try (Socket s = new Socket("127.0.0.1", 18880)) {
                    Thread.sleep(20);
                } catch (IOException refused) {
                    closed = true;
                }
            }
            assertTrue(closed);
        } finally {
            app.pause().stop().destroy();
        }
    }

    @Test
    public void tgaHasItsHeaderPaletteAndRoundedPixels() {
        int[] argb = new int[240 * 240];
        Arrays.fill(argb, 0xffc8c8c8);
        argb[1] = 0xff000000;
        argb[2] = 0xffffffff;
        byte[] tga = WatchMapImage.encode(argb);
        // The file holds 64 leading bytes, then 256 palette entries of 4 bytes, which is 1024
        // bytes, then one index byte per pixel. So the pixels start at 1088.
        assertEquals(64 + 1024 + 240 * 240, tga.length);
        assertArrayEquals(new byte[] { 46, 1, 1, 0, 0, 0, 1, 32, 0, 0, 0, 0, (byte) 240, 0, (byte) 240, 0, 8, 0x20 },
                Arrays.copyOf(tga, 18));
        // 200 rounds to red and green level 5 of 7 and blue 2 of 3: index 101 101 10 = 182.
        assertArrayEquals(new byte[] { (byte) 182, 0, (byte) 255 }, Arrays.copyOfRange(tga, 1088, 1091));
        // Entry 182 holds 170 for blue (2 * 255 / 3), 182 for green and red (5 * 255 / 7, about
        // 182) and 255 for alpha, with blue stored first.
        assertArrayEquals(new byte[] { (byte) 170, (byte) 182, (byte) 182, (byte) 255 },
                Arrays.copyOfRange(tga, 64 + 182 * 4, 64 + 183 * 4));
        // Any pixel count other than 240 * 240 is refused.
        assertThrows(IllegalArgumentException.class, () -> WatchMapImage.encode(new int[10]));
    }
}
