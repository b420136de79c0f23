/*
 * Encrypts text with AES-GCM under one key per installation. encrypt draws a random 12-byte IV and
 * encrypts the UTF-8 bytes. It returns the Base64 of the IV followed by the cipher text. decrypt
 * splits that same layout again. Both get the key from key(), which reads or creates the 16-byte
 * key file once and then keeps it in memory.
 */
package com.talrarex.security;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;

/**
 * Encrypts short texts to printable text and back (AES/GCM, Base64 of IV and cipher text). The key
 * is this installation's own secret, made at first use in config/text-cipher.key of the home
 * directory; a text changed by hand no longer decrypts (GCM tag).
 */
public final class TextCipher {

    private static final String SECRET_FILE = "config/text-cipher.key";
    private static final int KEY_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    /**
     * This is volatile so that the double-checked locking in key() sees a fully built key.
     */
    private static volatile SecretKeySpec key;

    private TextCipher() {
    }

    public static String encrypt(String text) throws GeneralSecurityException, IOException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        // For example, a 5-byte text gives 12 IV bytes, 5 cipher bytes and a 16-byte tag: 33 bytes
        // in all, which encode to 44 Base64 characters.
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length)
                .put(iv).put(encrypted).array());
    }

    public static String decrypt(String text) throws GeneralSecurityException, IOException {
        byte[] data;
        try {
            data = Base64.getDecoder().decode(text.trim());
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("Not an encrypted text", e);
        }
        // Input no longer than the IV can't hold any cipher text. Other malformed input fails in
        // doFinal when the GCM tag does not verify.
        if (data.length <= IV_LENGTH) {
            throw new GeneralSecurityException("Not an encrypted text");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The IV is the first 12 decoded bytes, as encrypt wrote them.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    private static SecretKeySpec key() throws IOException {
        SecretKeySpec k = key;
        if (k == null) {
            synchronized (TextCipher.class) {
                // This is checked again under the lock, so two threads can't both create the key
                // file with different keys.
                if (key == null) {
                    key = new SecretKeySpec(loadOrCreate(secretFile()), "AES");
                }
                k = key;
            }
        }
        return k;
    }

    static Path secretFile() {
        // The order is the system property, then the environment variable, then .plusworkflow in
        // the user's home.
        String home = System.getProperty("plusworkflow.home");
        if (StringUtils.isBlank(home)) {
            home = System.getenv("PLUSWORKFLOW_HOME");
        }
        if (StringUtils.isBlank(home)) {
            home = System.getProperty("user.home") + File.separator + ".plusworkflow";
        }
        return Paths.get(home).resolve(SECRET_FILE);
    }

    private static byte[] loadOrCreate(Path file) throws IOException {
        if (Files.exists(file)) {
            byte[] s = Files.readAllBytes(file);
            // Any length other than 16 bytes, the AES-128 key size, is refused.
            if (s.length != KEY_LENGTH) {
                throw new IOException("The text cipher key " + file + " is damaged");
            }
            return s;
        }
        byte[] s = new byte[KEY_LENGTH];
        new SecureRandom().nextBytes(s);
        Files.createDirectories(file.getParent());
        Files.write(file, s);
        // Read access is first taken from everyone and then given back to the owner alone.
        file.toFile().setReadable(false, false);
        file.toFile().setReadable(true, true);
        return s;
    }
}
