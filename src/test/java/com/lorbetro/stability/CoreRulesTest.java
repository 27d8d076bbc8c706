/*
 * Checks three persistence and validation rules without any screen. BusinessSession values survive
 * a reset of the static singletons and are not written to disk in plain text. ClientEvidence keeps
 * only the newest 200 entries. AppRelease.offer accepts only a release whose code is above the
 * installed one, and verify rejects a file whose SHA-256 differs. Because App.reset() runs before
 * and after each test, every get() rebuilds its object from disk and no state carries over between
 * tests.
 */
package com.lorbetro.stability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the callers of BusinessSession, ClientEvidence and AppRelease rest on. */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {
    private Context context;

    @After public void reset() throws Exception { App.reset(); }

    @Before
    public void owner() throws Exception {
        context = RuntimeEnvironment.getApplication();
        ProxyBridge.owner = true;
        // Robolectric keeps static fields between tests, so the singletons are cleared again
        // before this test's first get().
        App.reset();
    }

    @Test
    public void sessionPersistsSealedAndClearKeepsBaseUrl() throws Exception {
        context.getSharedPreferences("business-session", Context.MODE_PRIVATE).edit()
                .putString("base_url", "https://127.0.0.1:8443/").commit();
        BusinessSession.get(context).merge(ApiCatalog.object("access_token", "tok-1", "installation_secret", "s3cr3t"));
        // Dropping the singletons makes the next get() read the session file back, so the
        // assertions check what was persisted and not what was cached in memory.
        App.reset();
        assertEquals("tok-1", BusinessSession.get(context).string("access_token"));
        // A key that was never stored reads as the empty string, not null.
        assertEquals("", BusinessSession.get(context).string("missing"));
        byte[] disk = Files.readAllBytes(new File(context.getFilesDir(), "business-session-v2.bin").toPath());
        // ISO-8859-1 maps each byte to exactly one char, so a plain-text copy of the secret
        // anywhere in the file would show up as a substring.
        assertFalse(new String(disk, StandardCharsets.ISO_8859_1).contains("s3cr3t"));

        BusinessSession.get(context).clear();
        App.reset();
        assertEquals("", BusinessSession.get(context).string("access_token"));
        // clear() empties the session values, but base_url in the business-session preferences is
        // left as it was.
        assertEquals("https://127.0.0.1:8443/", context.getSharedPreferences("business-session", Context.MODE_PRIVATE)
                .getString("base_url", ""));
    }

    @Test
    public void evidenceTailIsNewestInOrderAndBounded() throws Exception {
        // This appends 205 entries with n = 0 to 204, which is five more than the cap.
        for (int i = 0; i < 205; i++) ClientEvidence.get(context).append(ApiCatalog.object("kind", "test", "n", i));
        App.reset();
        JSONArray last = ClientEvidence.get(context).tail(3);
        // The cap drops n = 0 to 4, so tail(3) returns 202, 203 and 204 in the order they were
        // appended.
        assertEquals(202, last.getJSONObject(0).getInt("n"));
        assertEquals(204, last.getJSONObject(2).getInt("n"));
        JSONArray all = ClientEvidence.get(context).tail(1000);
        // A count above what is kept returns all 200 entries, starting at n = 5.
        assertEquals(200, all.length());
        assertEquals(5, all.getJSONObject(0).getInt("n"));
    }

    @Test
    public void offerTakesOnlyNewerCodeAndVerifyRefusesWrongFile() throws Exception {
        byte[] apk = "release-bytes".getBytes(StandardCharsets.UTF_8);
        StringBuilder sha = new StringBuilder();
        // Builds the lowercase hex SHA-256 of the file bytes, the form the release states in
        // sha256.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) sha.append(String.format(Locale.US, "%02x", b & 0xff));
        JSONObject stated = ApiCatalog.object("code", 8L, "version", "1.6.0", "url", "https://127.0.0.1:8443/app.apk",
                "size", (long) apk.length, "sha256", sha.toString(), "forced", true);
        JSONObject response = ApiCatalog.object("release", stated);
        // A code equal to the installed one (8) is refused, and so is an answer with no release
        // object.
        assertNull(AppRelease.offer(response, 8L));
        assertNull(AppRelease.offer(new JSONObject(), 1L));
        AppRelease release = AppRelease.offer(response, 7L);
        assertNotNull(release);
        // A release rebuilt from json() has the same key, so it round-trips through its JSON form.
        assertEquals(release.key(), new AppRelease(release.json()).key());

        File file = new File(context.getFilesDir(), release.filename());
        Files.write(file.toPath(), apk);
        release.verify(context, file);
        // Flipping the low bit of the first byte keeps the size the same but changes the digest,
        // so only the hash check can reject the file.
        apk[0] ^= 1;
        Files.write(file.toPath(), apk);
        try {
            release.verify(context, file);
            fail("a changed file passed");
        } catch (IOException expected) {
            assertEquals("安装包校验值不符，请重新下载", expected.getMessage());
        }
    }
}
