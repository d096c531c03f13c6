package com.velrolor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

/**
 * Da tecla "escolher o driver": abre o seletor de documentos do sistema,
 * instala o driver escolhido e reabre o app.
 */
public class DriverPickActivity extends Activity {
    private static final int REQ_DRIVER = 1;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        if (saved != null) return; // recriada: o seletor já foi aberto

        // Any file type is offered. Whether it is a driver package is decided only when
        // installing.
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        pick.setType("*/*");
        try {
            startActivityForResult(pick, REQ_DRIVER);
        } catch (Exception ex) {
            Log.e("VelroLor", "driver picker: " + ex);
            finish();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        Uri uri = res == RESULT_OK && data != null ? data.getData() : null;
        if (req != REQ_DRIVER || uri == null) {
            // Saiu sem escolher nada.
            finish();
            return;
        }
        // Installing reads the chosen file, so it runs off the main thread. The outcome is handled
        // back on the UI thread.
        new Thread(() -> {
            // "" quando o arquivo não é um pacote de driver.
            String driver = VelroLorActivity.installDriver(this, uri);
            runOnUiThread(() -> {
                if (driver.isEmpty()) {
                    Toast.makeText(this, R.string.driver_not_a_package, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                Log.i("VelroLor", "shortcut: driver " + driver);
                reopenApp();
            });
        }, "driver").start();
    }

    /** Encerra o processo e abre o app de novo. */
    private void reopenApp() {
        Intent relaunch = getPackageManager()
            .getLaunchIntentForPackage(getPackageName());
        if (relaunch != null) {
            // CLEAR_TASK with NEW_TASK discards the current task, so the app comes back at its
            // launch screen.
            relaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(relaunch);
        }
        // Exiting after queuing the launch makes the app start again in a new process. Without a
        // launch intent, the process just ends.
        System.exit(0);
    }
}
