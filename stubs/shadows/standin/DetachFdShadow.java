package standin;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/**
 * Host stand-in: detachFd hands over the real OS descriptor, as on a device. Robolectric's own
 * detachFd fails here. The Java side stops owning the descriptor, so closing or collecting it
 * later leaves the descriptor open for whoever received it.
 */
@Implements(ParcelFileDescriptor.class)
public class DetachFdShadow extends ShadowParcelFileDescriptor {
    @Implementation
    protected int detachFd() {
        FileDescriptor java = getFileDescriptor();
        try {
            Method unregister = FileDescriptor.class.getDeclaredMethod("unregisterCleanup");
            unregister.setAccessible(true);
            unregister.invoke(java);
            Field fd = FileDescriptor.class.getDeclaredField("fd");
            fd.setAccessible(true);
            int raw = fd.getInt(java);
            fd.setInt(java, -1);
            return raw;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
