package com.valdador.pwfl.administration.user.security.mfa.email;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * The login codes sent by e-mail, one per user, each valid for {@link #VALIDITY_MILLIS} and for one use.
 */
@Component
public class MFAEmailCodeCache {

    public static final long VALIDITY_MILLIS = 5 * 60 * 1000L;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Code> codes = new ConcurrentHashMap<>();

    private record Code(String value, long expires) {
    }

    /** A new six-digit code for the user; it replaces the one sent before. */
    public String generate(String username) {
        String value = String.format("%06d", random.nextInt(1_000_000));
        codes.put(username, new Code(value, System.currentTimeMillis() + VALIDITY_MILLIS));
        return value;
    }

    /** True when the code is the user's current one and has not expired; a code is used up by a check that passes. */
    public boolean verify(String username, String value) {
        Code code = codes.get(username);
        if (code == null || value == null || System.currentTimeMillis() > code.expires || !code.value.equals(value.trim())) {
            return false;
        }
        return codes.remove(username, code);
    }
}
