// A stand-in for what the device has ready when an app starts, under Robolectric: its key store
// (AndroidKeyStore) and its pictures store (MediaStore). Everything else about the application is
// Robolectric's own.
package device;

import android.app.Application;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

@Implements(Application.class)
public class ShadowDeviceApplication extends ShadowApplication {
    @Implementation
    protected void onCreate() {
        AndroidKeyStore.install();
        org.robolectric.Robolectric.setupContentProvider(MediaStoreProvider.class, android.provider.MediaStore.AUTHORITY);
    }
}
