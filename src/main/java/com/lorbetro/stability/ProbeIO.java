/*
 * Builds a DNS A-record query for a name, extracts the first IPv4 address from a DNS reply, and
 * reads a small body from an HTTP/1.x response stream. The DNS side is two separate static calls:
 * query produces wire bytes, and ipv4 walks the reply's question and answer sections using
 * skipName and u16. The HTTP side reads the status line and headers with line, then uses chunked,
 * Content-Length or read-to-end framing, collecting at most 512 bytes through copy. No state is
 * shared between calls.
 */
package com.lorbetro.stability;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

final class ProbeIO {
    /**
     * Carries the non-200 status code so callers can tell an HTTP status failure apart from other
     * IOExceptions.
     */
    static final class StatusFailure extends IOException {
        final int status;

        StatusFailure(int status) {
            super("Probe HTTP status " + status);
            this.status = status;
        }
    }

    static byte[] query(String name) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dns = new DataOutputStream(out);
        // Random 16-bit transaction ID; nextInt(65_536) yields 0 to 65535, which fits the two
        // bytes writeShort stores.
        dns.writeShort(ThreadLocalRandom.current().nextInt(65_536));
        // Flags: standard query with recursion desired
        dns.writeShort(0x0100);
        // QDCOUNT is 1, and the six zero bytes that follow set ANCOUNT, NSCOUNT and ARCOUNT to
        // zero, completing the 12-byte header.
        dns.writeShort(1);
        dns.write(new byte[6]);
        for (String label : name.split("\\.")) {
            // Each label must be 1 to 63 bytes, the DNS label limit, so an empty label such as the
            // middle of "a..b" is rejected.
            byte[] bytes = label.getBytes("US-ASCII");
            if (bytes.length < 1 || bytes.length > 63) {
                throw new IOException("Invalid probe name");
            }
            dns.writeByte(bytes.length);
            dns.write(bytes);
        }
        // A zero-length label terminates the encoded name.
        dns.writeByte(0);
        // QTYPE A, QCLASS IN
        dns.writeShort(1);
        dns.writeShort(1);
        return out.toByteArray();
    }

    private static int u16(byte[] bytes, int offset) throws IOException {
        if (offset < 0 || offset + 2 > bytes.length) {
            throw new IOException("Short DNS reply");
        }
        // Big-endian: bytes 0x01 0xBB give 443.
        return ((bytes[offset] & 0xff) << 8) + (bytes[offset + 1] & 0xff);
    }

    /**
     * Returns the offset just past a name without following compression pointers, since only the
     * name's length matters here.
     */
    private static int skipName(byte[] bytes, int offset) throws IOException {
        int labels = 0;
        // The 128-label cap bounds the loop on malformed input.
        while (labels++ < 128) {
            if (offset >= bytes.length) {
                throw new IOException("Short DNS name");
            }
            int value = bytes[offset++] & 0xff;
            if (value == 0) {
                return offset;
            }
            // Compression pointer occupies two bytes and ends the name
            if ((value & 0xc0) == 0xc0) {
                if (offset >= bytes.length) {
                    throw new IOException("Short DNS pointer");
                }
                // The offset already points past the pointer's first byte, so adding one skips its
                // second.
                return offset + 1;
            }
            // Values 64 to 191 carry reserved prefix bits and are rejected by the greater-than-63
            // test.
            if (value > 63 || offset + value > bytes.length) {
                throw new IOException("Invalid DNS name");
            }
            offset += value;
        }
        throw new IOException("Long DNS name");
    }

    static String ipv4(byte[] reply) throws IOException {
        if (reply.length < 12) {
            throw new IOException("Short DNS reply");
        }
        int offset = 12;
        // QDCOUNT sits at offset 4; each question ends with a 4-byte QTYPE and QCLASS after its
        // name.
        for (int i = 0; i < u16(reply, 4); i += 1) {
            offset = skipName(reply, offset) + 4;
        }
        // Each answer holds a name, then type (2), class (2), TTL (4) and RDLENGTH (2), so the
        // length is at offset+8 and the data starts at offset+10.
        for (int i = 0; i < u16(reply, 6); i += 1) {
            offset = skipName(reply, offset);
            int type = u16(reply, offset);
            int length = u16(reply, offset + 8);
            offset += 10;
            if (offset + length > reply.length) {
                throw new IOException("Short DNS answer");
            }
            if (type == 1 && length == 4) {
                return InetAddress.getByAddress(Arrays.copyOfRange(reply, offset, offset + 4))
                    .getHostAddress();
            }
            offset += length;
        }
        throw new IOException("No probe IPv4 answer");
    }

    private static String line(InputStream stream, int maximum) throws IOException {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        for (int i = 0; i < maximum; i += 1) {
            int next = stream.read();
            if (next < 0) {
                throw new EOFException("Incomplete HTTP response");
            }
            if (next == '\n') {
                // Strips a single trailing CR, so both CRLF and a bare LF end a line.
                return value.toString("US-ASCII").replaceFirst("\\r$", "");
            }
            value.write(next);
        }
        throw new IOException("HTTP line too long");
    }

    static String body(InputStream stream) throws IOException {
        // The limit of 3 keeps the reason phrase whole: "HTTP/1.1 200 OK" becomes three parts.
        String[] status = line(stream, 1_024).split(" ", 3);
        if (status.length < 2 || !status[0].matches("HTTP/1\\.[01]")
            || !status[1].matches("[0-9]{3}")) {
            throw new IOException("Invalid HTTP status");
        }
        int code = Integer.parseInt(status[1]);
        if (code != 200) {
            throw new StatusFailure(code);
        }

        Map<String, String> headers = new HashMap<>();
        int total = 0;
        for (;;) {
            String current = line(stream, 2_048);
            // Adds 2 for the stripped CRLF; the blank terminating line also counts toward the
            // 8,192 limit.
            total += current.length() + 2;
            if (total > 8_192) {
                throw new IOException("HTTP headers too large");
            }
            if (current.isEmpty()) {
                break;
            }
            int separator = current.indexOf(':');
            if (separator < 1) {
                throw new IOException("Invalid HTTP header");
            }
            String key = current.substring(0, separator).trim().toLowerCase(Locale.ROOT);
            String value = current.substring(separator + 1).trim();
            // Other repeated headers overwrite the earlier value, but repeated framing headers are
            // rejected.
            if (headers.containsKey(key)
                && (key.equals("content-length") || key.equals("transfer-encoding"))) {
                throw new IOException("Duplicate HTTP framing");
            }
            headers.put(key, value);
        }

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String transfer = headers.get("transfer-encoding");
        if (transfer != null) {
            // Rejects any coding other than chunked, and rejects chunked combined with
            // Content-Length.
            if (!transfer.equalsIgnoreCase("chunked") || headers.containsKey("content-length")) {
                throw new IOException("Unsupported HTTP framing");
            }
            for (;;) {
                // Chunk extensions after ';' are dropped; six hex digits cap a size at 0xFFFFFF
                // before copy applies its limit.
                String marker = line(stream, 128).split(";", 2)[0].trim();
                if (!marker.matches("[0-9a-fA-F]{1,6}")) {
                    throw new IOException("Invalid HTTP chunk");
                }
                int length = Integer.parseInt(marker, 16);
                // Trailers after the zero-size chunk are left unread.
                if (length == 0) {
                    break;
                }
                copy(stream, body, length);
                // A line limit of 2 accepts only CRLF or LF after the chunk data.
                if (!line(stream, 2).isEmpty()) {
                    throw new IOException("Invalid chunk boundary");
                }
            }
        } else if (headers.containsKey("content-length")) {
            String length = headers.get("content-length");
            // Five digits keep parseInt from overflowing.
            if (!length.matches("[0-9]{1,5}")) {
                throw new IOException("Invalid HTTP length");
            }
            copy(stream, body, Integer.parseInt(length));
        } else {
            // With no framing header, the body runs until end of stream.
            for (;;) {
                int next = stream.read();
                if (next < 0) {
                    break;
                }
                if (body.size() >= 512) {
                    throw new IOException("Probe body too large");
                }
                body.write(next);
            }
        }
        return body.toString("US-ASCII").trim();
    }

    private static void copy(InputStream stream, ByteArrayOutputStream body, int length)
            throws IOException {
        // The limit is cumulative, so chunks of 300 and 250 bytes fail on the second.
        if (length < 0 || body.size() + length > 512) {
            throw new IOException("Probe body too large");
        }
        for (int i = 0; i < length; i += 1) {
            int next = stream.read();
            if (next < 0) {
                throw new EOFException("Short HTTP body");
            }
            body.write(next);
        }
    }
}
