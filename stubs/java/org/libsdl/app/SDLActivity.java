package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.view.WindowManager;

/**
 * Stand-in for SDL's Java layer (org.libsdl.app.SDLActivity), which no registry serves. It keeps
 * only the members VelroLorActivity uses: the library list and the window style, and onCreate
 * puts a SurfaceView on screen as the game surface. The native libraries themselves are not
 * loaded: the engine stand-in takes their place.
 */
public class SDLActivity extends Activity {
    private static SDLActivity current;

    /** The native libraries to load, in order. */
    protected String[] getLibraries() {
        return new String[] { "SDL3", "main" };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        Log.i("SDL", "libraries: " + String.join(", ", getLibraries()));
        setContentView(new SurfaceView(this));
    }

    /** Full screen (true) or windowed. */
    public static void setWindowStyle(boolean fullscreen) {
        if (current == null) return;
        if (fullscreen) current.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else current.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
