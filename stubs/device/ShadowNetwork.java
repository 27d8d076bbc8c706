// A stand-in for the device's network stack under Robolectric: android.net.Network.openConnection
// runs Android's own HTTP stack, which cannot work on the JVM, so the connection is the JDK's own
// (HTTPS trusted through the JVM's javax.net.ssl.trustStore setting, nothing trusted blindly).
package device;

import android.net.Network;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Network.class)
public class ShadowNetwork extends org.robolectric.shadows.ShadowNetwork {
    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }
}
