/*
 * Stores and reads licenses, where a license file holds license text encrypted in RSA blocks with
 * a private key, hex-encoded and joined by cipherSep to the hex of the matching X.509 public key.
 * readLicenseFile splits such a file, keeps both byte arrays in the TempLicenseFile singleton and
 * decrypts the data with the embedded key. readLicenseFromDB does the same for bytes stored on a
 * License. generateKeys must run before encrypt, which uses the held private key. blockCipher
 * works through the cipher field that encrypt and decrypt set just before calling it.
 */
package com.valdador.pwfl.license.internal;

import com.valdador.pwfl.license.License;
import com.valdador.pwfl.license.LicenseDao;
import com.valdador.pwfl.license.LicenseData;
import com.valdador.pwfl.license.LicenseService;
import com.valdador.pwfl.license.TempLicenseFile;
import com.valdador.pwfl.license.exceptions.LicenseInvalidException;
import com.valdador.pwfl.util.EditableServiceImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("licenseService")
public class LicenseServiceImpl extends EditableServiceImpl<License, Long, LicenseDao> implements LicenseService {

    /**
     * Spring injects the DAO into the inherited dao field, which getLicense queries.
     */
    @Autowired
    public void setDao(LicenseDao dao) {
        this.dao = dao;
    }

    /**
     * Replaced on each encrypt or decrypt call and read by blockCipher rather than passed to it.
     */
    private Cipher cipher;
    /**
     * Null until generateKeys runs.
     */
    private KeyPair keypair;
    /**
     * Hex output holds only 0-9 and a-f, and this value has characters outside that range, so it
     * cannot appear inside either hex part; it has no regex metacharacters, so split treats it
     * literally.
     */
    private final String cipherSep = "GHyuHJ6;7gh6GH669";
    /**
     * RSA modulus size in bits; blockCipher derives its chunk sizes from it, so it must match the
     * key in use, e.g. 1024 bits gives 128-byte cipher blocks.
     */
    private int keyLength = 1024;

    @Override
    @Transactional
    public License getLicense() {
        License license = null;
        // The newest license is the one with the highest id; offset 0 and limit 1 fetch only that
        // row, and null is returned when there are none.
        DetachedCriteria dc = DetachedCriteria.forClass(License.class);
        dc.addOrder(Order.desc("id"));
        List<License> licenses = this.dao.findByCriteria(dc, 0, 1);

        if (!licenses.isEmpty()) {
            license = licenses.get(0);
        }

        return license;
    }

    /**
     * Replaces the held pair with a new RSA pair of keyLength bits; the pair is kept only in
     * memory.
     */
    public void generateKeys() throws NoSuchAlgorithmException {
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        keyGen.initialize(this.keyLength);

        this.keypair = keyGen.generateKeyPair();
    }

    /**
     * Encrypts the UTF-8 bytes in chunks with the private key and returns lowercase hex; a
     * NullPointerException follows if generateKeys has not run.
     */
    public String encrypt(String textToEncrypt) throws NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {

        // Security.addProvider leaves the provider list unchanged when a provider of the same name
        // is already installed, so repeating this per call adds nothing.
        Security.addProvider(new BouncyCastleProvider());
        this.cipher = Cipher.getInstance("RSA/None/NoPadding", "BC");
        this.cipher.init(Cipher.ENCRYPT_MODE, this.keypair.getPrivate());
        byte[] encrypted = blockCipher(textToEncrypt.getBytes("UTF-8"), Cipher.ENCRYPT_MODE);
        char[] encryptedTranspherable = Hex.encodeHex(encrypted);
        return new String(encryptedTranspherable);
    }

    /**
     * Reverses encrypt: decrypts 128-byte blocks with the public key and decodes the joined output
     * as UTF-8.
     */
    public String decrypt(byte[] text, PublicKey key) throws UnsupportedEncodingException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        byte[] decryptedText = null;
        Security.addProvider(new BouncyCastleProvider());
        this.cipher = Cipher.getInstance("RSA/None/NoPadding", "BC");
        this.cipher.init(Cipher.DECRYPT_MODE, key);
        decryptedText = blockCipher(text, Cipher.DECRYPT_MODE);
        // decrypted bytes then need to be converted to String
        return new String(decryptedText, "UTF-8");
    }

    /**
     * Splits input into chunks of keyLength/8-11 bytes for encryption or keyLength/8 for
     * decryption, runs doFinal on each and concatenates the outputs. Example with 1024 bits,
     * encrypting 250 bytes: the chunk size is 117, the first two buffers hold 117 bytes and the
     * third, made at i=234 since 234+117>250, holds 16.
     */
    private byte[] blockCipher(byte[] bytes, int mode) throws IllegalBlockSizeException, BadPaddingException {
        byte[] scrambled = new byte[0];
        byte[] toReturn = new byte[0];

        int length = 0;
        if (mode == Cipher.ENCRYPT_MODE) {
            length = this.keyLength / 8 - 11;
        } else {
            length = this.keyLength / 8;
        }
        // Input shorter than one chunk yields one short buffer; empty input yields an empty one.
        byte[] buffer = new byte[bytes.length > length ? length : bytes.length];

        for (int i = 0; i < bytes.length; i++) {
            // When i reaches a multiple of length, the filled buffer is processed before byte i is
            // stored, and i % length then indexes into the fresh buffer.
            if (i > 0 && (i % length == 0)) {
                scrambled = this.cipher.doFinal(buffer);
                toReturn = append(toReturn, scrambled);
                int newlength = length;
                if (i + length > bytes.length) {
                    newlength = bytes.length - i;
                }
                buffer = new byte[newlength];
            }
            buffer[i % length] = bytes[i];
        }

        // Processes the final, possibly partial buffer; this runs even for empty input.
        scrambled = this.cipher.doFinal(buffer);
        toReturn = append(toReturn, scrambled);

        return toReturn;
    }

    /**
     * Each call copies all output so far into a new array of prefix plus suffix.
     */
    private byte[] append(byte[] prefix, byte[] suffix) {
        byte[] toReturn = new byte[prefix.length + suffix.length];
        for (int i = 0; i < prefix.length; i++) {
            toReturn[i] = prefix[i];
        }
        for (int i = 0; i < suffix.length; i++) {
            toReturn[i + prefix.length] = suffix[i];
        }
        return toReturn;
    }

    /**
     * Reads the whole stream as text, decodes both hex parts, stores them in TempLicenseFile, then
     * decrypts and splits the text on LicenseData's separator.
     */
    @Override
    public List<String> readLicenseFile(InputStream is) throws LicenseInvalidException, DecoderException, IOException, NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException, NoSuchProviderException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {

        byte[] data = IOUtils.toByteArray(is);
        String[] result = new String(data).split(cipherSep);

        // Missing or repeated separators change the part count; split drops trailing empty
        // strings, so a file ending with the separator also fails here.
        if (result.length != 2) {
            throw new LicenseInvalidException();
        }

        // Any non-hex character in a part, such as a trailing newline, makes decodeHex throw
        // DecoderException.
        byte[] licenseData = Hex.decodeHex(result[0].toCharArray());
        byte[] pubKey = Hex.decodeHex(result[1].toCharArray());

        // The bytes are stored before decryption, so they remain in TempLicenseFile even when
        // decryption then fails.
        TempLicenseFile tlf = TempLicenseFile.getInstance();
        tlf.setLicenseData(licenseData);
        tlf.setPublicKey(pubKey);

        String decryptedText = "";

        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        // The key bytes must be an X.509 encoding, otherwise InvalidKeySpecException is thrown.
        PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(pubKey));
        decryptedText = decrypt(licenseData, publicKey);

        // Copied into an ArrayList because Arrays.asList returns a fixed-size list.
        List<String> parameters = new ArrayList<String>(Arrays.asList(decryptedText.split(LicenseData.getValuesSeparator())));

        return parameters;
    }

    /**
     * Decrypts a stored License the same way as readLicenseFile but leaves TempLicenseFile
     * untouched.
     */
    @Override
    public List<String> readLicenseFromDB(License license) throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException, UnsupportedEncodingException, NoSuchProviderException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {

        List<String> parameters = new ArrayList<String>();

        byte[] licenseData = license.getLicenseData();
        byte[] pubKey = license.getPublicKey();

        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(pubKey));
        String decryptedText = decrypt(licenseData, publicKey);

        parameters = new ArrayList<String>(Arrays.asList(decryptedText.split(LicenseData.getValuesSeparator())));

        return parameters;
    }

    public KeyPair getKeypair() {
        return this.keypair;
    }

    public String getCipkerSep() {
        return this.cipherSep;
    }
}
