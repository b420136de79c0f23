// Stand-in for the Shark workflow engine's MiscUtilities (the engine is served by no registry).
package org.enhydra.shark.utilities;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.enhydra.shark.api.RootException;

/** Stand-in for the Shark workflow engine's MiscUtilities. The password digest the engine stores for a user */
public final class MiscUtilities {

    private MiscUtilities() {
    }

    /** The SHA digest of the password, Base64 encoded; null for null. */
    public static String passwordDigest(String password) throws RootException {
        if (password == null) return null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA");
            return Base64.getEncoder().encodeToString(md.digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new RootException("No SHA digest", e);
        }
    }
}
