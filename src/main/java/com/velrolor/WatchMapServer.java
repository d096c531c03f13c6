/*
 * Serves the game's minimap over loopback HTTP to a watch agent on the same phone. The activity's
 * resume and pause open and close the listener, which opens only while the "enabled" preference is
 * set; a daemon thread takes one connection at a time, and handle checks the token and routes
 * three paths. Images are copied on the UI thread from the game's SurfaceView with PixelCopy into
 * a 240×240 bitmap, then kept for 2 s both as PNG and as JSON wrapping WatchMapImage's TGA.
 * showSettings edits the crop and enabled preferences and restarts the listener.
 */
package com.velrolor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Servidor local do minimapa para o agente do relógio no lado do telefone. A imagem é
 * copiada da superfície que o jogo desenha.
 */
final class WatchMapServer {
    static final String ACTION = "com.velrolor.action.WATCH_MAP";
    private static final int PORT = 18880;
    /**
     * Must equal WatchMapImage.SIZE, since encode throws unless it gets exactly SIZE * SIZE
     * pixels.
     */
    private static final int SIZE = 240;

    private final Activity activity;
    private final SharedPreferences prefs;
    /**
     * Every request must carry this value as its token query parameter.
     */
    private final String token;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * The volatile fields are written on the UI thread and read on the server thread.
     */
    private volatile boolean resumed;
    private volatile ServerSocket listener;
    /**
     * cached holds the PNG and cachedLegacy the JSON, both from one capture stamped by capturedAt
     * in elapsedRealtime milliseconds.
     */
    private volatile byte[] cached;
    private volatile byte[] cachedLegacy;
    private volatile long capturedAt;

    WatchMapServer(Activity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences("watch_map", Context.MODE_PRIVATE);
        String stored = prefs.getString("token", null);
        // 32 hex characters from a random UUID, made once and stored so the watch's code stays
        // valid across restarts.
        token = stored != null ? stored : UUID.randomUUID().toString().replace("-", "");
        if (stored == null) prefs.edit().putString("token", token).apply();
    }

    void resume() {
        resumed = true;
        if (prefs.getBoolean("enabled", false)) start();
    }

    void pause() {
        resumed = false;
        stop();
    }

    /**
     * Synchronized with stop and the cache store, so a listener is opened and published
     * atomically.
     */
    private synchronized void start() {
        if (listener != null) return;
        try {
            // Backlog 2: few connections queue while one is served.
            ServerSocket server = new ServerSocket(PORT, 2, InetAddress.getByName("127.0.0.1"));
            listener = server;
            // The thread gets this socket instance; once stop closes it, accept throws, isClosed
            // is true and the loop ends.
            Thread thread = new Thread(() -> serve(server), "watch-map");
            thread.setDaemon(true);
            thread.start();
        } catch (IOException ex) {
            // Shown for example when another process already holds the port.
            Toast.makeText(activity, "Não foi possível abrir a conexão do relógio (porta " + PORT + ").",
                Toast.LENGTH_LONG).show();
        }
    }

    private synchronized void stop() {
        ServerSocket server = listener;
        // Clearing listener first makes in-flight handlers of the old socket see listener !=
        // server and answer 503; dropping the caches forces a fresh capture after a restart.
        listener = null;
        cached = null;
        cachedLegacy = null;
        if (server != null) try {
            server.close();
        } catch (IOException ignored) {}
    }

    private void serve(ServerSocket server) {
        while (!server.isClosed()) {
            try (Socket client = server.accept()) {
                // A client that sends nothing makes read fail after 3 s, freeing the single
                // serving thread.
                client.setSoTimeout(3000);
                handle(client, server);
            } catch (IOException | RuntimeException ignored) {
                // Conexão caída ou pedido inválido: segue para o próximo.
            }
        }
    }

    private void handle(Socket client, ServerSocket server) throws IOException {
        InputStream in = client.getInputStream();
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        // seen keeps the last four bytes read; it equals 0x0d0a0d0a once CR LF CR LF ends the
        // headers.
        int seen = 0;
        boolean complete = false;
        // At most 8192 bytes; a header block that is longer or cut off by end of stream gets 400.
        for (int i = 0; i < 8192; i++) {
            int read = in.read();
            if (read < 0) break;
            request.write(read);
            seen = (seen << 8) | read;
            if (seen == 0x0d0a0d0a) {
                complete = true;
                break;
            }
        }
        if (!complete) {
            reply(client, 400, "text/plain", "Invalid request".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String head = request.toString(StandardCharsets.US_ASCII.name());
        // The request line needs exactly three space-separated parts, e.g. "GET
        // /v1/map.png?token=abc HTTP/1.1".
        String[] first = head.split("\r\n", 2)[0].split(" ");
        if (first.length != 3 || !"GET".equals(first[0]) || !first[1].startsWith("/")) {
            reply(client, 400, "text/plain", new byte[0]);
            return;
        }
        Uri uri = Uri.parse(first[1]);
        // Checked before routing, so without the token even an unknown path gets 403, not 404.
        if (!token.equals(uri.getQueryParameter("token"))) {
            reply(client, 403, "text/plain", new byte[0]);
            return;
        }
        boolean legacy = "/v1/map.json".equals(uri.getPath());
        boolean state = "/v1/state.json".equals(uri.getPath());
        if (!state && !legacy && !"/v1/map.png".equals(uri.getPath())) {
            reply(client, 404, "text/plain", new byte[0]);
            return;
        }
        // 503 when the activity is paused, this socket was replaced, or sharing was switched off.
        if (!resumed || listener != server || !prefs.getBoolean("enabled", false)) {
            reply(client, 503, "text/plain", new byte[0]);
            return;
        }
        if (state) {
            try {
                // A LinkageError from the native call is answered with 503.
                reply(client, 200, "application/json", nativeMapState().getBytes(StandardCharsets.UTF_8));
            } catch (LinkageError ex) {
                reply(client, 503, "text/plain", new byte[0]);
            }
            return;
        }
        try {
            long now = SystemClock.elapsedRealtime();
            // One capture fills both formats, so a PNG request and a JSON request within 2000 ms
            // share one frame.
            if (cached == null || now - capturedAt >= 2000) {
                CompletableFuture<Bitmap> future = new CompletableFuture<>();
                // capture touches views, so it runs on the main thread while this thread waits up
                // to 3 s.
                ui.post(() -> capture(future));
                Bitmap bitmap;
                try {
                    bitmap = future.get(3, TimeUnit.SECONDS);
                } catch (Exception ex) {
                    // After cancel, capture sees isDone, and a late PixelCopy callback finds
                    // complete false and recycles its bitmap.
                    future.cancel(false);
                    throw ex;
                }
                try {
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, png)) throw new IOException("PNG");
                    int[] colors = new int[SIZE * SIZE];
                    // Reads the whole 240×240 bitmap into the array WatchMapImage.encode needs.
                    bitmap.getPixels(colors, 0, SIZE, 0, 0, SIZE, SIZE);
                    byte[] payload = ("{\"encoding\":\"tga-palette-332\",\"width\":" + SIZE
                        + ",\"height\":" + SIZE + ",\"data\":\""
                        + Base64.encodeToString(WatchMapImage.encode(colors), Base64.NO_WRAP) + "\"}")
                        .getBytes(StandardCharsets.UTF_8);
                    // Rechecked under the lock that stop uses, so a pause during capture stores
                    // nothing.
                    synchronized (WatchMapServer.this) {
                        if (!resumed || listener != server) throw new IOException("Paused");
                        cached = png.toByteArray();
                        cachedLegacy = payload;
                        capturedAt = SystemClock.elapsedRealtime();
                    }
                } finally {
                    bitmap.recycle();
                }
            }
            byte[] picture = legacy ? cachedLegacy : cached;
            // stop may null the caches between the store and here, so the check repeats.
            if (!resumed || listener != server || picture == null) throw new IOException("Paused");
            reply(client, 200, legacy ? "application/json" : "image/png", picture);
        } catch (Exception ex) {
            // Timeouts, missing surface and bad crops all end here as 503 with a hint to show the
            // minimap.
            reply(client, 503, "text/plain", "Abra o jogo e deixe o minimapa visível.".getBytes(StandardCharsets.UTF_8));
        }
    }

    @SuppressWarnings("deprecation")
    private void capture(CompletableFuture<Bitmap> request) {
        SurfaceView game = findSurface(activity.getWindow().getDecorView());
        // Fails fast when paused, already timed out, or there is no valid game surface.
        if (!resumed || request.isDone() || game == null || !game.getHolder().getSurface().isValid()) {
            request.completeExceptionally(new IOException("No active game surface"));
            return;
        }
        int videoWidth = game.getWidth();
        int videoHeight = game.getHeight();
        float x = 0;
        float y = 0;
        float width = videoWidth;
        float height = videoHeight;
        // Crops to the largest centered 16:9 box: on 2400×1080, width = min(2400, 1920) = 1920,
        // height = min(1080, 1350) = 1080, x = 240, y = 0.
        if (prefs.getBoolean("letterbox", true)) {
            width = Math.min(videoWidth, videoHeight * 16f / 9f);
            height = Math.min(videoHeight, videoWidth * 9f / 16f);
            x = (videoWidth - width) / 2f;
            y = (videoHeight - height) / 2f;
        }
        // Preference fractions apply to that box; with the defaults on 2400×1080 the crop is
        // (1757, 756)–(2064, 1058).
        Rect source = new Rect(
            Math.round(x + width * prefs.getFloat("left", 0.79f)),
            Math.round(y + height * prefs.getFloat("top", 0.70f)),
            Math.round(x + width * prefs.getFloat("right", 0.95f)),
            Math.round(y + height * prefs.getFloat("bottom", 0.98f)));
        // Also rejects a surface with no size and crops that round to zero width or height.
        if (videoWidth < 1 || videoHeight < 1 || source.width() < 1 || source.height() < 1) {
            request.completeExceptionally(new IOException("Invalid crop"));
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        try {
            // PixelCopy scales the source rectangle to the 240×240 bitmap; the callback runs on
            // the ui handler.
            PixelCopy.request(game, source, bitmap, result -> {
                if (result == PixelCopy.SUCCESS && resumed) {
                    // complete returns false if the waiter has cancelled, so the bitmap is
                    // recycled here.
                    if (!request.complete(bitmap)) bitmap.recycle();
                } else {
                    bitmap.recycle();
                    request.completeExceptionally(new IOException("Capture unavailable"));
                }
            }, ui);
        } catch (RuntimeException ex) {
            bitmap.recycle();
            request.completeExceptionally(ex);
        }
    }

    /**
     * Depth-first; the first SurfaceView in child order is used.
     */
    private static SurfaceView findSurface(View view) {
        if (view instanceof SurfaceView) return (SurfaceView)view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)view;
            for (int i = 0; i < group.getChildCount(); i++) {
                SurfaceView found = findSurface(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void reply(Socket client, int status, String type, byte[] body) throws IOException {
        // 200 is "OK", 503 "Service Unavailable", every other status "Error".
        String text = status == 200 ? "OK" : status == 503 ? "Service Unavailable" : "Error";
        OutputStream out = client.getOutputStream();
        // Content-Length plus Connection: close fits the one-request-per-socket loop in serve.
        out.write(("HTTP/1.1 " + status + " " + text + "\r\nContent-Type: " + type
            + "\r\nContent-Length: " + body.length + "\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n")
            .getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.flush();
    }

    /**
     * Builds the settings dialog from preferences; nothing is saved until "Salvar" passes
     * validation.
     */
    void showSettings() {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(32, 12, 32, 8);

        CheckBox enabled = new CheckBox(activity);
        enabled.setText("Compartilhar posição e marcadores com o relógio");
        enabled.setChecked(prefs.getBoolean("enabled", false));
        box.addView(enabled);

        TextView code = new TextView(activity);
        code.setText("Código de conexão (cole nas configurações do app Recomp Mapa no Zepp):\n" + token);
        code.setTextIsSelectable(true);
        box.addView(code);

        CheckBox letterbox = new CheckBox(activity);
        letterbox.setText("Jogo em proporção 16:9 (com barras laterais)");
        letterbox.setChecked(prefs.getBoolean("letterbox", true));
        box.addView(letterbox);

        TextView areaText = new TextView(activity);
        areaText.setText("Área do minimapa em %: esquerda, topo, direita, base.\n"
            + "Mantenha o minimapa visível; menus também aparecem na captura.");
        box.addView(areaText);
        EditText area = new EditText(activity);
        area.setSingleLine(true);
        // Shows fractions as percentages with one decimal; Locale.US keeps a decimal point so
        // commas only separate values.
        area.setText(String.format(Locale.US, "%.1f, %.1f, %.1f, %.1f",
            prefs.getFloat("left", 0.79f) * 100,
            prefs.getFloat("top", 0.70f) * 100,
            prefs.getFloat("right", 0.95f) * 100,
            prefs.getFloat("bottom", 0.98f) * 100));
        box.addView(area);

        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle("Mapa no relógio")
            .setView(box)
            .setNegativeButton("Cancelar", null)
            .setNeutralButton("Copiar código", null)
            .setPositiveButton("Salvar", null)
            .create();
        // Handlers attached after show replace the buttons' default ones, so a failed save leaves
        // the dialog open.
        dialog.setOnShowListener(shown -> {
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view -> {
                ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("Recomp Map", token));
                Toast.makeText(activity, "Código copiado", Toast.LENGTH_SHORT).show();
            });
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                try {
                    // "79, 70, 95, 98" becomes 0.79, 0.70, 0.95, 0.98.
                    String[] parts = area.getText().toString().split(",");
                    if (parts.length != 4) throw new IllegalArgumentException();
                    float[] values = new float[4];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = Float.parseFloat(parts[i].trim()) / 100f;
                        // isFinite rejects "NaN" and "Infinity", which parseFloat accepts;
                        // NumberFormatException also lands in the catch, being an
                        // IllegalArgumentException.
                        if (!Float.isFinite(values[i]) || values[i] < 0 || values[i] > 1) {
                            throw new IllegalArgumentException();
                        }
                    }
                    // Requires left < right and top < bottom.
                    if (values[0] >= values[2] || values[1] >= values[3]) throw new IllegalArgumentException();
                    prefs.edit()
                        .putBoolean("enabled", enabled.isChecked())
                        .putBoolean("letterbox", letterbox.isChecked())
                        .putFloat("left", values[0])
                        .putFloat("top", values[1])
                        .putFloat("right", values[2])
                        .putFloat("bottom", values[3])
                        .apply();
                    // The restart applies the new enabled flag and clears the caches so the next
                    // request uses the new crop.
                    stop();
                    if (resumed && enabled.isChecked()) start();
                    dialog.dismiss();
                } catch (IllegalArgumentException ignored) {
                    area.setError("Use quatro valores de 0 a 100, com esquerda < direita e topo < base.");
                }
            });
        });
        dialog.show();
    }

    /**
     * Supplies the body of /v1/state.json.
     */
    private static native String nativeMapState();
}
