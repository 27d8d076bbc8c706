// A stand-in for the device's VPN interface under Robolectric: VpnService.Builder.establish() would
// ask the system for a tun device, which the simulated device does not have. Here it gives the
// builder one end of a local (Unix domain) socket pair as the interface's file descriptor; the other
// end, device(), is the side the system's network stack would hold: what apps send comes out of the
// interface, what is written into the interface reaches them. Closing the interface closes both.
package device;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    private static volatile SocketChannel device;

    /** The system side of the interface the last establish() gave out; null before any. */
    public static SocketChannel device() {
        return device;
    }

    /** Each test's device starts with no interface. */
    @Resetter
    public static void reset() {
        device = null;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        Path folder = Files.createTempDirectory("vpn");
        Path path = folder.resolve("tun");
        SocketChannel app;
        SocketChannel system;
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(UnixDomainSocketAddress.of(path));
            app = SocketChannel.open(UnixDomainSocketAddress.of(path));
            system = server.accept();
        } finally {
            Files.deleteIfExists(path);
            Files.deleteIfExists(folder);
        }
        device = system;
        return new Interface(descriptor(app), app, system);
    }

    /**
     * The JDK offers no public way to a socket's descriptor, so it is read from the channel's
     * field through sun.misc.Unsafe (reachable without opening java.base).
     */
    private static FileDescriptor descriptor(SocketChannel channel) throws IOException {
        try {
            Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
            Field fd = channel.getClass().getDeclaredField("fd");
            return (FileDescriptor) unsafe.getObject(channel, unsafe.objectFieldOffset(fd));
        } catch (ReflectiveOperationException error) {
            throw new IOException("no descriptor for the simulated interface", error);
        }
    }

    /** The interface handed to the app; closing it tears the pair down (reads then see the end). */
    static final class Interface extends ParcelFileDescriptor {
        private final SocketChannel app;
        private final SocketChannel system;

        Interface(FileDescriptor descriptor, SocketChannel app, SocketChannel system) {
            super(descriptor);
            this.app = app;
            this.system = system;
        }

        @Override
        public void close() throws IOException {
            try {
                app.shutdownInput();
            } catch (IOException ignored) {
                // Already down.
            }
            system.close();
            app.close();
        }
    }
}
