/*
 * Checks that TextCipher.encrypt gives a text that differs from its input and decrypts back to it,
 * and that decrypt throws GeneralSecurityException once one character of the text is changed. For
 * the run, the plusworkflow.home system property points at a fresh temporary directory, and its
 * earlier value is put back afterwards.
 */
package com.talrarex.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.security.GeneralSecurityException;

import org.junit.Test;

public class TextCipherTest {

    @Test
    public void encryptedDatesDecryptBackAndATamperedTextIsRefused() throws Exception {
        // Kept so the finally block can restore it; null means the property was unset, so it must
        // be cleared, because System.setProperty rejects a null value.
        String home = System.getProperty("plusworkflow.home");
        System.setProperty("plusworkflow.home", Files.createTempDirectory("textcipher").toString());
        try {
            String plain = "2024-01-01 10:00:00#2024-02-01 11:30:00";
            String encrypted = TextCipher.encrypt(plain);
            assertNotEquals(plain, encrypted);
            // new String(encrypted.getBytes()) sends the text through the platform charset and
            // back, so decrypt must still accept it after that byte conversion.
            assertEquals(plain, TextCipher.decrypt(new String(encrypted.getBytes())));

            char[] chars = encrypted.toCharArray();
            // The middle character becomes 'A', or 'B' if it already is 'A', so the text always
            // changes; for a 44-character text, index 22 is the one replaced.
            chars[chars.length / 2] = chars[chars.length / 2] == 'A' ? 'B' : 'A';
            try {
                TextCipher.decrypt(new String(chars));
                fail("a changed text must not decrypt");
            } catch (GeneralSecurityException expected) {
            }
        } finally {
            if (home == null) {
                System.clearProperty("plusworkflow.home");
            } else {
                System.setProperty("plusworkflow.home", home);
            }
        }
    }
}
