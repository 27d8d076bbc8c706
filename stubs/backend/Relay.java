/*
 * A stand-in for the project's self-hosted business backend (sign-in and billing stand-in that
 * never takes money): one region's relay node, a TLS listener on 127.0.0.1 with the backend's
 * certificate, reached at wss://127.0.0.1:PORT/tunnel.
 *
 * Protocol: the client sends "GET /tunnel HTTP/1.1", a Host header and "Authorization: Bearer
 * <core_config.token>", then an empty line. When the token belongs to a live tunnel session (open,
 * lease not ended) whose relays include this region, the relay answers "HTTP/1.1 101 Switching
 * Protocols" and an empty line; otherwise "HTTP/1.1 403 Forbidden" and an empty line, and closes.
 * After 101 both sides send frames of a 2-byte big-endian length and that many payload bytes; the
 * relay echoes every frame back unchanged and adds its payload length to the session's bytes.
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Relay {
    public final String country;
    public final String name;
    public final boolean platinum;
    /** The operator's switch: an unavailable region is listed as such and refused for new sessions. */
    public volatile boolean available = true;
    private final Backend backend;
    private final ServerSocket server;
    /** Open connections after 101, with the tunnel session each one serves. */
    private final Map<Socket, State.Tunnel> open = new ConcurrentHashMap<>();

    Relay(Backend backend, String country, String name, boolean platinum) throws Exception {
        this.backend = backend;
        this.country = country;
        this.name = name;
        this.platinum = platinum;
        server = backend.tls.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread connection = new Thread(() -> serve(socket), "relay-" + country);
                    connection.setDaemon(true);
                    connection.start();
                } catch (Exception closed) {
                    // The listener was stopped.
                }
            }
        }, "relay-" + country + "-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public String url() {
        return "wss://127.0.0.1:" + port() + "/tunnel";
    }

    /** Closes the listener and every connection: the node then refuses connections. */
    public void stop() {
        close(server);
        for (Socket socket : open.keySet()) close(socket);
    }

    /** Closes the connections serving this tunnel session. */
    void drop(State.Tunnel tunnel) {
        for (Map.Entry<Socket, State.Tunnel> entry : open.entrySet()) if (entry.getValue() == tunnel) close(entry.getKey());
    }

    private void serve(Socket socket) {
        try {
            socket.setSoTimeout(10_000);
            InputStream input = socket.getInputStream();
            OutputStream output = socket.getOutputStream();
            String[] head = head(input).split("\r\n");
            String token = "";
            for (String line : head) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Authorization")) {
                    String value = line.substring(colon + 1).trim();
                    if (value.startsWith("Bearer ")) token = value.substring(7).trim();
                }
            }
            State.Tunnel tunnel;
            synchronized (backend.state) {
                tunnel = backend.state.tunnelByToken(token);
                boolean allowed = head[0].startsWith("GET /tunnel ") && tunnel != null && tunnel.live(backend.now()) && tunnel.countries.contains(country);
                if (!allowed) tunnel = null;
            }
            if (tunnel == null) {
                output.write("HTTP/1.1 403 Forbidden\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                output.flush();
                return;
            }
            open.put(socket, tunnel);
            output.write("HTTP/1.1 101 Switching Protocols\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            output.flush();
            socket.setSoTimeout(0);
            DataInputStream frames = new DataInputStream(input);
            byte[] payload = new byte[65_535];
            while (true) {
                int length = frames.readUnsignedShort();
                frames.readFully(payload, 0, length);
                output.write(length >> 8);
                output.write(length & 0xff);
                output.write(payload, 0, length);
                output.flush();
                synchronized (backend.state) {
                    tunnel.bytes += length;
                }
            }
        } catch (EOFException finished) {
            // The client closed the tunnel.
        } catch (Exception error) {
            // A dropped, refused or broken connection ends here.
        } finally {
            open.remove(socket);
            close(socket);
        }
    }

    /** Reads the request head up to the empty line (at most 8 KiB). */
    private static String head(InputStream input) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int last = 0;
        while (bytes.size() < 8192) {
            int value = input.read();
            if (value < 0) throw new EOFException();
            bytes.write(value);
            last = last << 8 | value;
            if (last == 0x0d0a0d0a) return bytes.toString(StandardCharsets.US_ASCII);
        }
        throw new EOFException();
    }

    private static void close(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (Exception ignored) {
            // Already closed.
        }
    }
}
