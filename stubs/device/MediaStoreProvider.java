// A stand-in for the device's media store (the system's media provider, which Robolectric lacks):
// an insert makes a new file under the device's shared storage, in the row's relative_path (or
// Pictures) with its display name, and the returned content URI opens that file for writing
// (through Robolectric's content resolver, as its ParcelFileDescriptor needs java.io opened).
// ShadowDeviceApplication registers it when the app starts.
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UncheckedIOException;

import org.robolectric.Shadows;

public class MediaStoreProvider extends ContentProvider {
    private int rows;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String folder = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        File directory = new File(Environment.getExternalStorageDirectory(), folder == null ? Environment.DIRECTORY_PICTURES : folder);
        if (!directory.isDirectory() && !directory.mkdirs()) return null;
        File file = new File(directory, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        Uri row = ContentUris.withAppendedId(uri, ++rows);
        Shadows.shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(row, () -> {
            try {
                return new FileOutputStream(file);
            } catch (FileNotFoundException error) {
                throw new UncheckedIOException(error);
            }
        });
        return row;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] arguments) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        return 0;
    }
}
