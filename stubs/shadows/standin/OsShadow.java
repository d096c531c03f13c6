package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * Stand-in for the host's process environment under android.system.Os: Robolectric's
 * libcore.io.Linux shadow does nothing on setenv, so this one keeps what setenv sets where getenv reads it,
 * as a device does.
 */
@Implements(className = "libcore.io.Linux")
public class OsShadow extends ShadowLinux {
    private static final Map<String, String> env = new ConcurrentHashMap<>();

    public static void reset() {
        env.clear();
    }

    @Implementation
    protected void setenv(String name, String value, boolean overwrite) {
        if (overwrite) env.put(name, value);
        else env.putIfAbsent(name, value);
    }

    @Implementation
    protected String getenv(String name) {
        return env.get(name);
    }
}
