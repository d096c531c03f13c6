package standin;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Host stand-in: on a device the 5-argument query reaches a DocumentsProvider as a Bundle query;
 * Robolectric hands it the pre-O form, which DocumentsProvider refuses. This passes the Bundle.
 */
@Implements(ContentResolver.class)
public class DocumentsResolverShadow extends ShadowContentResolver {
    @Implementation
    @Override
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        ContentProvider provider = getProvider(uri);
        if (provider instanceof DocumentsProvider)
            return provider.query(uri, projection,
                    ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }
}
