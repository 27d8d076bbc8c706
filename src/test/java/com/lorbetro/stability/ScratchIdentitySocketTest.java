package com.lorbetro.stability;

import static org.junit.Assert.assertEquals;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchIdentitySocketTest {
    @Test
    public void sni() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stub-tls/server.p12")) { ks.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext server = SSLContext.getInstance("TLS");
        server.init(kmf.getKeyManagers(), null, null);
        SSLServerSocket listener = (SSLServerSocket) server.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        AtomicReference<String> sni = new AtomicReference<>("none");
        Thread t = new Thread(() -> {
            try (SSLSocket s = (SSLSocket) listener.accept()) {
                s.startHandshake();
                List<SNIServerName> names = ((ExtendedSSLSession) s.getSession()).getRequestedServerNames();
                sni.set(names.isEmpty() ? "empty" : ((SNIHostName) names.get(0)).getAsciiName());
                InputStream in = s.getInputStream();
                byte[] buf = new byte[4096]; in.read(buf);
                OutputStream out = s.getOutputStream();
                out.write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok".getBytes());
                out.flush();
            } catch (Exception e) { sni.set("error " + e); }
        });
        t.start();
        SSLContext trustAll = SSLContext.getInstance("TLS");
        trustAll.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(java.security.cert.X509Certificate[] c, String t) {}
            public void checkServerTrusted(java.security.cert.X509Certificate[] c, String t) {}
            public java.security.cert.X509Certificate[] getAcceptedIssuers() { return new java.security.cert.X509Certificate[0]; }
        }}, null);
        SSLSocketFactory base = trustAll.getSocketFactory();
        SSLSocketFactory wrap = new SSLSocketFactory() {
            Socket c(Socket s) throws java.io.IOException { return new ApiIdentitySocket((SSLSocket) s, "api.hoplink.test"); }
            public String[] getDefaultCipherSuites() { return base.getDefaultCipherSuites(); }
            public String[] getSupportedCipherSuites() { return base.getSupportedCipherSuites(); }
            public Socket createSocket(Socket s, String h, int p, boolean a) throws java.io.IOException { return c(base.createSocket(s, h, p, a)); }
            public Socket createSocket(String h, int p) throws java.io.IOException { return c(base.createSocket(h, p)); }
            public Socket createSocket(String h, int p, InetAddress l, int lp) throws java.io.IOException { return c(base.createSocket(h, p, l, lp)); }
            public Socket createSocket(InetAddress h, int p) throws java.io.IOException { return c(base.createSocket(h, p)); }
            public Socket createSocket(InetAddress h, int p, InetAddress l, int lp) throws java.io.IOException { return c(base.createSocket(h, p, l, lp)); }
            public Socket createSocket() throws java.io.IOException { return c(base.createSocket()); }
        };
        HttpsURLConnection conn = (HttpsURLConnection) new URL("https://127.0.0.1:" + listener.getLocalPort() + "/").openConnection();
        conn.setSSLSocketFactory(wrap);
        HostnameVerifier platform = HttpsURLConnection.getDefaultHostnameVerifier();
        conn.setHostnameVerifier((h, s) -> true);
        assertEquals(200, conn.getResponseCode());
        t.join();
        assertEquals("api.hoplink.test", sni.get());
    }
}
