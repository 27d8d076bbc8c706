/*
 * A stand-in for the native tunnel SDK (wire protocol "falcon-observed", version 0.18.2) that
 * RelayVpnService drives. It does the SDK's visible work for real, from its input: it connects to
 * the first reachable node of the config (wss://host:port/path: name lookup, TCP through the
 * service's protect(), TLS trusting the JVM's default trust store, then the relay's upgrade with the
 * config's token), reports ready only when that worked and a failure with its stage when not, then
 * moves packets between the VPN interface and the node as frames (a 2-byte big-endian length and
 * the payload) and counts the bytes it really moved. Its DNS part answers A queries on a UDP port
 * of 127.0.0.1 with the addresses the system resolver gives.
 */
package core;

import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Tunnel {
    /** What the SDK calls back; called on the tunnel's own threads. */
    public interface Callback {
        /** Keeps a node connection off the VPN interface (VpnService.protect). */
        boolean protect(Socket socket);

        /** The node accepted the tunnel. */
        void ready();

        /**
         * The tunnel could not start or broke: JSON with stage, error_code, message, terminal,
         * action ("reconnect" or "renew"), http_status and diagnostics (the node and its url).
         */
        void failed(String error);
    }

    private final JSONObject config;
    private final FileDescriptor tun;
    private final Callback callback;
    private final AtomicLong uploaded = new AtomicLong();
    private final AtomicLong downloaded = new AtomicLong();
    private final AtomicLong queries = new AtomicLong();
    private final AtomicLong answered = new AtomicLong();
    private volatile boolean stopped;
    private volatile boolean running;
    private volatile Socket node;
    private volatile String nodeUrl = "";
    private volatile long handshakeMs;
    private volatile JSONArray nodeAddresses = new JSONArray();
    private final DatagramSocket dns;

    public static String version() {
        return "0.18.2";
    }

    private Tunnel(String config, FileDescriptor tun, Callback callback) throws Exception {
        this.config = new JSONObject(config);
        this.tun = tun;
        this.callback = callback;
        dns = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
    }

    /** Returns at once; the connection is made on the tunnel's own thread. */
    public static Tunnel start(String config, FileDescriptor tun, Callback callback) throws Exception {
        Tunnel tunnel = new Tunnel(config, tun, callback);
        tunnel.thread("core-connect", tunnel::connect);
        tunnel.thread("core-dns", tunnel::answerQueries);
        return tunnel;
    }

    /** Closes the node connection; nothing is reported after this. */
    public void stop() {
        stopped = true;
        running = false;
        close(node);
        dns.close();
    }

    public String stats() {
        return object("uploaded_bytes", uploaded.get(), "downloaded_bytes", downloaded.get(),
                "active", running ? 1 : 0).toString();
    }

    /** The relay side of the session as this core observed it. */
    public String shadow() {
        return object("node", nodeUrl, "handshake_ms", handshakeMs).toString();
    }

    public String dnsStatus() {
        return object("server", "127.0.0.1:" + dns.getLocalPort(), "queries", queries.get(),
                "answered", answered.get(), "node_addresses", nodeAddresses).toString();
    }

    private void thread(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
    }

    private void connect() {
        // Discovery seeds, when the config has any, stand in place of the node list.
        JSONObject discovery = config.optJSONObject("discovery");
        JSONArray nodes = discovery == null ? null : discovery.optJSONArray("seeds");
        if (nodes == null || nodes.length() == 0) nodes = config.optJSONArray("nodes");
        JSONObject last = failure("inf", "invalid_response", "配置中没有节点", false, 0);
        for (int index = 0; nodes != null && index < nodes.length() && !stopped; index++) {
            String url = nodes.optJSONObject(index) == null ? "" : nodes.optJSONObject(index).optString("url");
            String stage = "inf";
            Socket socket = null;
            try {
                URI uri = new URI(url);
                String host = uri.getHost();
                if (host == null) throw new IOException("节点地址无效：" + url);
                int port = uri.getPort() > 0 ? uri.getPort() : 443;
                stage = "node_dns";
                InetAddress[] addresses = InetAddress.getAllByName(host);
                JSONArray resolved = new JSONArray();
                for (InetAddress address : addresses) resolved.put(address.getHostAddress());
                nodeAddresses = resolved;
                stage = "node_tcp";
                socket = new Socket();
                node = socket;
                if (!callback.protect(socket)) throw new IOException("节点连接未能绕过 VPN");
                long started = System.nanoTime();
                socket.connect(new InetSocketAddress(addresses[0], port), 5000);
                stage = "node_tls";
                SSLSocket secure = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                        .createSocket(socket, host, port, true);
                node = secure;
                SSLParameters parameters = secure.getSSLParameters();
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                secure.setSSLParameters(parameters);
                secure.setSoTimeout(10_000);
                secure.startHandshake();
                stage = "websocket";
                OutputStream output = secure.getOutputStream();
                String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
                output.write(("GET " + path + " HTTP/1.1\r\nHost: " + host + ":" + port
                        + "\r\nAuthorization: Bearer " + config.optString("token")
                        + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                output.flush();
                InputStream input = secure.getInputStream();
                String status = head(input);
                int code = status.matches("HTTP/1\\.[01] [0-9]{3}.*") ? Integer.parseInt(status.substring(9, 12)) : 0;
                if (code != 101) {
                    close(secure);
                    // A refused token is the session's fault, not the node's: every node would refuse it.
                    report(failure("websocket", code == 401 || code == 403 ? "auth_rejected" : "http_status",
                            "节点拒绝了隧道（HTTP " + code + "）", code == 401 || code == 403, code), url);
                    return;
                }
                secure.setSoTimeout(0);
                handshakeMs = (System.nanoTime() - started) / 1_000_000;
                nodeUrl = url;
                if (stopped) return;
                running = true;
                callback.ready();
                thread("core-uplink", () -> uplink(output));
                downlink(new DataInputStream(input));
                return;
            } catch (Exception error) {
                close(socket);
                close(node);
                if (stopped) return;
                last = failure(stage, code(error), String.valueOf(error.getMessage()), false, 0);
                try {
                    last.put("diagnostics", object("node", nodes.optJSONObject(index) == null ? "" : nodes.optJSONObject(index).optString("name"), "url", url));
                } catch (JSONException ignored) {
                }
            }
        }
        if (!stopped) callback.failed(last.toString());
    }

    /**
     * Packets the apps sent, read from the interface, go to the node as frames. The interface stays
     * open (the service owns it and may hand it to a new core), so reads wait for data by polling,
     * which lets a stopped core leave without taking a packet meant for its successor.
     */
    private void uplink(OutputStream output) {
        byte[] packet = new byte[65_535];
        FileInputStream interfaceInput = new FileInputStream(tun);
        try {
            while (!stopped) {
                if (interfaceInput.available() <= 0) {
                    Thread.sleep(20);
                    continue;
                }
                int size = interfaceInput.read(packet);
                if (size < 0) {
                    broken("tun", "tun_failed", "VPN 接口已关闭");
                    return;
                }
                synchronized (output) {
                    output.write(size >> 8);
                    output.write(size & 0xff);
                    output.write(packet, 0, size);
                    output.flush();
                }
                uploaded.addAndGet(size);
            }
        } catch (IOException error) {
            broken("tcp", code(error), "节点连接已断开：" + error.getMessage());
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /** Frames from the node are written back into the interface as packets. */
    private void downlink(DataInputStream input) {
        byte[] packet = new byte[65_535];
        FileOutputStream interfaceOutput = new FileOutputStream(tun);
        try {
            while (!stopped) {
                int size = input.readUnsignedShort();
                input.readFully(packet, 0, size);
                interfaceOutput.write(packet, 0, size);
                downloaded.addAndGet(size);
            }
        } catch (IOException error) {
            broken("tcp", code(error), error.getMessage() == null ? "节点关闭了连接" : "节点连接已断开：" + error.getMessage());
        }
    }

    private synchronized void broken(String stage, String code, String message) {
        if (!running || stopped) return;
        running = false;
        close(node);
        report(failure(stage, code, message, false, 0), nodeUrl);
    }

    private void report(JSONObject failure, String url) {
        try {
            failure.put("diagnostics", object("url", url));
        } catch (JSONException ignored) {
        }
        if (!stopped) callback.failed(failure.toString());
    }

    /** Answers A queries with the system resolver's IPv4 addresses (others get no answer records). */
    private void answerQueries() {
        byte[] buffer = new byte[512];
        while (!dns.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                dns.receive(request);
                queries.incrementAndGet();
                byte[] query = java.util.Arrays.copyOf(request.getData(), request.getLength());
                // The question name starts at byte 12: labels until a zero byte, then type and class.
                StringBuilder name = new StringBuilder();
                int offset = 12;
                while (offset < query.length && query[offset] != 0) {
                    int length = query[offset] & 0xff;
                    if (name.length() > 0) name.append('.');
                    name.append(new String(query, offset + 1, length, StandardCharsets.US_ASCII));
                    offset += length + 1;
                }
                int questionEnd = offset + 5;
                boolean typeA = questionEnd <= query.length && query[offset + 1] == 0 && query[offset + 2] == 1;
                List<byte[]> records = new ArrayList<>();
                int rcode = 0;
                try {
                    if (typeA) for (InetAddress address : InetAddress.getAllByName(name.toString()))
                        if (address instanceof Inet4Address) records.add(address.getAddress());
                } catch (UnknownHostException unknown) {
                    rcode = 3;
                }
                java.io.ByteArrayOutputStream reply = new java.io.ByteArrayOutputStream();
                reply.write(query, 0, 2);
                reply.write(0x81);
                reply.write(0x80 | rcode);
                reply.write(0);
                reply.write(1);
                reply.write(0);
                reply.write(records.size());
                reply.write(new byte[4], 0, 4);
                reply.write(query, 12, questionEnd - 12);
                for (byte[] address : records) {
                    // A pointer to the question's name, type A, class IN, TTL 60, four bytes.
                    reply.write(new byte[] {(byte) 0xc0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4}, 0, 12);
                    reply.write(address, 0, 4);
                }
                if (!records.isEmpty()) answered.incrementAndGet();
                dns.send(new DatagramPacket(reply.toByteArray(), reply.size(), request.getSocketAddress()));
            } catch (IOException | RuntimeException closedOrMalformed) {
                // A closed socket ends the loop; a malformed query gets no answer.
            }
        }
    }

    private static String head(InputStream input) throws IOException {
        StringBuilder head = new StringBuilder();
        while (!head.toString().endsWith("\r\n\r\n")) {
            int next = input.read();
            if (next < 0) throw new IOException("节点未完成升级");
            if (head.length() > 8192) throw new IOException("节点响应头过大");
            head.append((char) next);
        }
        return head.substring(0, head.indexOf("\r\n"));
    }

    private static String code(Throwable error) {
        if (error instanceof UnknownHostException) return "dns_failed";
        if (error instanceof ConnectException) return "connection_refused";
        if (error instanceof java.net.SocketTimeoutException) return "timeout";
        if (error.getCause() instanceof CertificateException || error instanceof javax.net.ssl.SSLPeerUnverifiedException)
            return "certificate_invalid";
        if (error instanceof SSLException) return "tls_handshake_failed";
        if (error instanceof InterruptedIOException) return "cancelled";
        return "unavailable";
    }

    private static JSONObject failure(String stage, String code, String message, boolean terminal, int status) {
        return object("stage", stage, "error_code", code, "message", message, "terminal", terminal,
                "action", terminal ? "renew" : "reconnect", "http_status", status);
    }

    private static JSONObject object(Object... values) {
        JSONObject result = new JSONObject();
        try {
            for (int index = 0; index < values.length; index += 2) result.put((String) values[index], values[index + 1]);
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
        return result;
    }

    private static void close(Socket socket) {
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
    }
}
