/*
 * Keeps the process running while a build is in progress, using a foreground service with a
 * low-importance ongoing notification and a partial wake lock so work continues with the screen
 * off. Callers use start, then progress with -1 for an indeterminate bar or 0–100, then stop;
 * these share the static shown value and the static wake lock. onStartCommand creates the channel,
 * posts the current notification as the foreground one and takes the lock; onDestroy releases it.
 */
package com.velrolor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

/**
 * Mantém o processo vivo enquanto o build roda em primeiro plano e mostra o
 * progresso no aviso da bandeja.
 */
public class BuildService extends Service {
    private static PowerManager.WakeLock wake;
    private static final String TAG = "VelroLor";
    private static final String CHANNEL = "build";
    private static final int ID = 1;

    /** Último percentual posto no aviso (-1: indeterminado). */
    private static int shown = -1;

    /**
     * Failures from startForegroundService are only logged, so the build goes on without the
     * service.
     */
    static void start(Context ctx) {
        try {
            ctx.startForegroundService(new Intent(ctx, BuildService.class));
        } catch (Exception ex) {
            Log.w(TAG, "build service: " + ex);
        }
    }

    static void stop(Context ctx) {
        // Reset so the next run starts indeterminate and its first progress call is not skipped as
        // a repeat.
        shown = -1;
        ctx.stopService(new Intent(ctx, BuildService.class));
    }

    /** -1 no incremento indeterminado, 0–100 no percentual. */
    static void progress(Context ctx, int percent) {
        // Repeat values are skipped: ten calls with 37 post one notification, and reusing ID
        // replaces the foreground notification in place.
        if (percent == shown) return;
        shown = percent;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm != null) nm.notify(ID, notification(ctx, percent));
    }

    private static Notification notification(Context ctx, int percent) {
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // Tapping opens the app's launch activity; with no launch intent the notification has no
        // tap action.
        PendingIntent pi = intent == null ? null : PendingIntent.getActivity(ctx, 0, intent,
                PendingIntent.FLAG_IMMUTABLE);
        // A negative percent gives an indeterminate bar at 0, while 42 gives 42 of 100;
        // setOnlyAlertOnce keeps updates silent.
        return new Notification.Builder(ctx, CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(ctx.getString(R.string.build_title))
                .setContentText(ctx.getString(R.string.build_text))
                .setProgress(100, Math.max(percent, 0), percent < 0)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(pi)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) {
            // The channel must exist before startForeground posts on it; repeating the call with
            // the same ID does not add a second channel.
            nm.createNotificationChannel(new NotificationChannel(
                    CHANNEL, getString(R.string.build_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
        Notification n = notification(this, shown);
        try {
            // If promotion fails it is only logged, and the wake lock is still taken.
            startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } catch (Exception ex) {
            Log.w(TAG, "build service: not in the foreground: " + ex);
        }
        // Mantém a CPU ligada com a tela apagada, por no máximo quatro horas.
        if (wake == null) {
            PowerManager pm = getSystemService(PowerManager.class);
            if (pm != null)
                wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "botwrecomp:build");
        }
        // 4 × 60 × 60 × 1000 = 14,400,000 ms, after which the lock lapses even if onDestroy never
        // runs; isHeld stops a repeated start from stacking acquisitions.
        if (wake != null && !wake.isHeld()) wake.acquire(4 * 60 * 60 * 1000L);
        Log.i(TAG, "build service: on (the build goes on with the screen off)");
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (wake != null && wake.isHeld()) wake.release();
        Log.i(TAG, "build service: off");
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
