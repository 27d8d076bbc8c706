/*
 * Stores one JSON object as an AES-GCM sealed file under a key held in the Android keystore, and
 * also seals objects into "v2:" text for storage elsewhere. Sealed bytes are a version byte 2, the
 * 12-byte nonce, then the ciphertext with its tag; read and decode reverse seal through unseal.
 * Every non-static method except unseal and seal is synchronized on the instance, and key creation
 * is serialized across threads and processes.
 */
package com.lorbetro.stability;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/** Atomic sealed log file. */
final class SecureLogFile {
    private final AtomicFile file;
    private final File keyLock;

    SecureLogFile(Context context, String name) {
        file = new AtomicFile(new File(context.getFilesDir(), name));
        keyLock = new File(context.getFilesDir(), "client-log-key.lock");
    }

    /**
     * static synchronized guards threads in this process and the file lock guards other processes,
     * so two callers cannot both find the alias missing and generate different keys.
     */
    private static synchronized SecretKey key(File keyLock) throws Exception {
        try (RandomAccessFile handle = new RandomAccessFile(keyLock, "rw");
                FileLock ignored = handle.getChannel().lock()) {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            // The key is made once and never leaves the keystore; every later call loads it by the
            // same alias.
            if (!store.containsAlias("hoplink-client-log-v2")) {
                KeyGenerator generator = KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                generator.init(new KeyGenParameterSpec.Builder("hoplink-client-log-v2",
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
                generator.generateKey();
            }
            return (SecretKey) store.getKey("hoplink-client-log-v2", null);
        }
    }

    /**
     * 2 MiB, 2,097,152 bytes, the largest sealed file read accepts.
     */
    private static final int MAX_BYTES = 2 * 1024 * 1024;

    synchronized JSONObject read() throws Exception {
        byte[] data;
        // AtomicFile.openRead throws when the file does not exist, so a caller must treat a
        // missing log as an exception.
        try (InputStream input = file.openRead()) {
            try (ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[4096];
                for (int count; (count = input.read(chunk)) != -1; ) {
                    // Never grow the in-memory copy past the size limit.
                    if (buffer.size() + count > MAX_BYTES) {
                        throw new IOException("log size");
                    }
                    buffer.write(chunk, 0, count);
                }
                data = buffer.toByteArray();
            }
        }
        return unseal(data);
    }

    private JSONObject unseal(byte[] value) throws Exception {
        // A valid envelope needs 1 version byte, 12 nonce bytes and a 16-byte tag, 29 bytes in
        // all, so anything under 30 bytes has no ciphertext or is in a different format.
        if (value.length < 30 || value[0] != 2) throw new IOException("log format");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(keyLock), new GCMParameterSpec(
                128, Arrays.copyOfRange(value, 1, 13)));
        byte[] plain = cipher.doFinal(value, 13, value.length - 13);
        return new JSONObject(new String(plain, StandardCharsets.UTF_8));
    }

    private byte[] seal(JSONObject value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied; the cipher generates a fresh random nonce for each seal, which is
        // then stored in the envelope.
        cipher.init(Cipher.ENCRYPT_MODE, key(keyLock));
        byte[] encrypted = cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream sealed = new ByteArrayOutputStream();
        sealed.write(2);
        sealed.write(cipher.getIV());
        sealed.write(encrypted);
        return sealed.toByteArray();
    }

    synchronized String encode(JSONObject value) throws Exception {
        return "v2:" + Base64.encodeToString(seal(value), Base64.NO_WRAP);
    }

    /** Accepts the versioned sealed envelope or plain JSON. */
    synchronized JSONObject decode(String value) throws Exception {
        // Text without the v2: prefix is parsed as plain JSON, so unsealed values are still
        // accepted.
        if (!value.startsWith("v2:")) return new JSONObject(value);
        return unseal(Base64.decode(value.substring(3), Base64.NO_WRAP));
    }

    synchronized void write(JSONObject value) throws Exception {
        // Sealing happens before the write starts, so an encryption failure leaves the current
        // file untouched.
        byte[] output = seal(value);
        FileOutputStream stream = file.startWrite();
        try {
            stream.write(output);
            file.finishWrite(stream);
        } catch (Exception error) {
            // failWrite drops the partial output, keeping the previous file contents, before the
            // error is rethrown.
            file.failWrite(stream);
            throw error;
        }
    }

    synchronized void delete() {
        file.delete();
    }
}
