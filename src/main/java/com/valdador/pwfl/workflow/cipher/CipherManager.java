package com.valdador.pwfl.workflow.cipher;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.WfFile;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;

/**
 * Encrypts the files of document classes that are set to encrypt (encoding), with the class's
 * algorithm, mode and key length, and decrypts them when they are read. An encrypted file starts
 * with a header that names how it was encrypted (and holds the initialisation vector), so it is
 * read back the same way even after the class's settings change; a file without the header is
 * read as it is.
 * <p>
 * The keys come from the program's secret, a random value kept in
 * {@code <home>/config/archive-cipher.key} (home: system property plusworkflow.home or environment
 * variable PLUSWORKFLOW_HOME, else {@code ~/.plusworkflow}); it is made on first use and must be
 * kept with the archive.
 */
public class CipherManager {

    private static final byte[] MAGIC = "PWFLENC".getBytes(StandardCharsets.US_ASCII);
    private static final int HEADER_VERSION = 1;
    private static final String SECRET_FILE = "config/archive-cipher.key";
    private static final int SECRET_LENGTH = 32;

    private static volatile byte[] secret;

    private CipherManager() {
    }

    /**
     * @return the stream encrypted when the document class encrypts (the file is then marked
     *         encrypted), else the stream itself
     */
    public static InputStream encryptFile(InputStream is, DocumentClass dc, WfFile file)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IOException {
        if (!dc.isEncoding() || StringUtils.isBlank(dc.getCipherAlgorithm())) {
            return is;
        }
        String algorithm = dc.getCipherAlgorithm().trim();
        String mode = dc.getCipherMode() == null ? "CBC" : dc.getCipherMode().name();
        int keyLength = dc.getKeyLength() == null ? 0 : dc.getKeyLength().intValue();
        Cipher cipher = Cipher.getInstance(transformation(algorithm, mode));
        // The provider makes a random initialisation vector for the modes that need one.
        cipher.init(Cipher.ENCRYPT_MODE, key(algorithm, keyLength));
        byte[] iv = cipher.getIV() == null ? new byte[0] : cipher.getIV();

        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(header);
        out.write(MAGIC);
        out.writeByte(HEADER_VERSION);
        out.writeUTF(algorithm);
        out.writeUTF(mode);
        out.writeInt(keyLength);
        out.writeShort(iv.length);
        out.write(iv);
        out.flush();
        file.setEncrypted(true);
        return new SequenceInputStream(new java.io.ByteArrayInputStream(header.toByteArray()), new CipherInputStream(is, cipher));
    }

    /**
     * @param is the stream of the stored file
     * @return the file's content: decrypted if the file is stored encrypted, else the stream itself
     * @throws IOException when an encrypted file lacks the header encryption writes
     */
    public static InputStream decryptFile(InputStream is, WfFile wfFile) throws IOException, GeneralSecurityException {
        if (!wfFile.isEncrypted()) {
            return is;
        }
        DataInputStream data = new DataInputStream(is);
        byte[] start = new byte[MAGIC.length];
        if (readFully(data, start) < MAGIC.length || !Arrays.equals(start, MAGIC)) {
            throw new IOException("File " + wfFile.getSystemFileName() + " is marked encrypted but has no encryption header");
        }
        int version = data.readUnsignedByte();
        if (version != HEADER_VERSION) {
            throw new IOException("Unknown encryption header version " + version + " of file " + wfFile.getSystemFileName());
        }
        String algorithm = data.readUTF();
        String mode = data.readUTF();
        int keyLength = data.readInt();
        byte[] iv = new byte[data.readUnsignedShort()];
        data.readFully(iv);
        Cipher cipher = Cipher.getInstance(transformation(algorithm, mode));
        if (iv.length > 0) {
            cipher.init(Cipher.DECRYPT_MODE, key(algorithm, keyLength), new IvParameterSpec(iv));
        } else {
            cipher.init(Cipher.DECRYPT_MODE, key(algorithm, keyLength));
        }
        return new CipherInputStream(data, cipher);
    }

    private static int readFully(InputStream in, byte[] buffer) throws IOException {
        int total = 0;
        while (total < buffer.length) {
            int n = in.read(buffer, total, buffer.length - total);
            if (n < 0) {
                break;
            }
            total += n;
        }
        return total;
    }

    /** Block ciphers pad; stream ciphers (RC4/ARCFOUR) take neither mode nor padding. */
    static String transformation(String algorithm, String mode) {
        if (isStreamCipher(algorithm)) {
            return algorithm;
        }
        return algorithm + "/" + mode + "/PKCS5Padding";
    }

    private static boolean isStreamCipher(String algorithm) {
        return "RC4".equalsIgnoreCase(algorithm) || "ARCFOUR".equalsIgnoreCase(algorithm);
    }

    /**
     * The key of an algorithm and key length, derived from the program's secret; the same inputs
     * always give the same key.
     */
    static SecretKeySpec key(String algorithm, int keyLengthBits) throws NoSuchAlgorithmException, IOException {
        int bytes = keyBytes(algorithm, keyLengthBits);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] key = new byte[bytes];
        int filled = 0;
        for (int counter = 0; filled < bytes; counter++) {
            digest.update(getSecret());
            digest.update((algorithm.toUpperCase() + ":" + keyLengthBits + ":" + counter).getBytes(StandardCharsets.UTF_8));
            byte[] block = digest.digest();
            int n = Math.min(block.length, bytes - filled);
            System.arraycopy(block, 0, key, filled, n);
            filled += n;
        }
        return new SecretKeySpec(key, algorithm);
    }

    /** DES and triple DES keys have fixed sizes; other algorithms take the class's key length. */
    static int keyBytes(String algorithm, int keyLengthBits) {
        if ("DES".equalsIgnoreCase(algorithm)) {
            return 8;
        }
        if ("DESede".equalsIgnoreCase(algorithm) || "TripleDES".equalsIgnoreCase(algorithm)) {
            return 24;
        }
        if (keyLengthBits <= 0) {
            return 16;
        }
        return (keyLengthBits + 7) / 8;
    }

    private static byte[] getSecret() throws IOException {
        byte[] s = secret;
        if (s == null) {
            synchronized (CipherManager.class) {
                if (secret == null) {
                    secret = loadOrCreateSecret(secretFile());
                }
                s = secret;
            }
        }
        return s;
    }

    static Path secretFile() {
        String home = System.getProperty("plusworkflow.home");
        if (StringUtils.isBlank(home)) {
            home = System.getenv("PLUSWORKFLOW_HOME");
        }
        if (StringUtils.isBlank(home)) {
            home = System.getProperty("user.home") + File.separator + ".plusworkflow";
        }
        return Paths.get(home).resolve(SECRET_FILE);
    }

    private static byte[] loadOrCreateSecret(Path file) throws IOException {
        if (Files.exists(file)) {
            byte[] s = Files.readAllBytes(file);
            if (s.length < SECRET_LENGTH) {
                throw new IOException("The archive cipher secret " + file + " is damaged");
            }
            return s;
        }
        byte[] s = new byte[SECRET_LENGTH];
        new SecureRandom().nextBytes(s);
        Files.createDirectories(file.getParent());
        Files.write(file, s);
        file.toFile().setReadable(false, false);
        file.toFile().setReadable(true, true);
        return s;
    }
}
