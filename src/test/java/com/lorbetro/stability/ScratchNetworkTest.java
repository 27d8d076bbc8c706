package com.lorbetro.stability;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScratchNetworkTest {
  @Test public void reaches() throws Exception {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream("target/stub-tls/server.p12")) { ks.load(in, "changeit".toCharArray()); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, "changeit".toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS"); ssl.init(kmf.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", ex -> {
      String p = ex.getRequestURI().getPath();
      String body = p.endsWith("app36/device") ? "{\"access_token\":\"dev\",\"device_id\":\"d1\",\"identity_kind\":\"device\"}"
        : p.endsWith("device/session") ? "{\"access_token\":\"acc\",\"refresh_token\":\"ref\",\"expires_at\":" + (System.currentTimeMillis() + 3600000) + ",\"identity_kind\":\"device\"}"
        : "{\"path\":\"" + p + "\",\"auth\":\"" + ex.getRequestHeaders().getFirst("Authorization") + "\"}";
      byte[] b = body.getBytes(StandardCharsets.UTF_8);
      ex.sendResponseHeaders(200, b.length); ex.getResponseBody().write(b); ex.close();
    });
    server.start();
    try {
      System.out.println("owner=" + ProxyBridge.owner);
      android.content.Context ctx = RuntimeEnvironment.getApplication();
      JSONObject r = new HttpBusinessApi(ctx, null, "https://127.0.0.1:" + server.getAddress().getPort() + "/")
          .endpoint("GET", "app36/user", new JSONObject());
      System.out.println("RESULT " + r);
    } finally { server.stop(0); }
  }
}
