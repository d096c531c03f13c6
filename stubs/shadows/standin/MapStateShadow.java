package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the engine's side of the watch map: WatchMapServer.nativeMapState. There is no
 * running game here, so the state says so: no position and no markers.
 */
@Implements(className = "com.velrolor.WatchMapServer")
public class MapStateShadow {
    @Implementation
    protected static String nativeMapState() {
        EngineShadow.record("nativeMapState");
        return "{\"playing\":false,\"markers\":[]}";
    }
}
