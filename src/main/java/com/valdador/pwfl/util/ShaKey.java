package com.valdador.pwfl.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.apache.commons.codec.binary.Hex;
import org.springframework.stereotype.Component;

/**
 * Access keys for ids (a process, an activity): the SHA-256 of a secret of this running program and
 * the id. A link carrying the key of an id gives access to it; a key can't be made without the
 * secret, which changes at each start.
 */
@Component
public class ShaKey {

    private final byte[] secret = new byte[32];

    public ShaKey() {
        new SecureRandom().nextBytes(secret);
    }

    public String get(String id) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(secret);
            digest.update(id.getBytes(StandardCharsets.UTF_8));
            return Hex.encodeHexString(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isCorrect(String key, String id) {
        if (key == null || id == null) {
            return false;
        }
        return MessageDigest.isEqual(key.getBytes(StandardCharsets.US_ASCII), get(id).getBytes(StandardCharsets.US_ASCII));
    }
}
