package trap;

/** Turns System.exit into an exception, so a restart of the app does not end the test JVM. Kept
 *  outside com.velrolor, whose instrumented code would call back into it. */
public final class ExitTrap extends SecurityManager {
    public static final class Exit extends SecurityException {}

    @Override public void checkPermission(java.security.Permission p) {}

    @Override public void checkExit(int status) { throw new Exit(); }
}
