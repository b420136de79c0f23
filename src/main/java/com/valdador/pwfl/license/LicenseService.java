package com.valdador.pwfl.license;

import com.valdador.pwfl.license.exceptions.LicenseInvalidException;
import com.valdador.pwfl.support.EditableService;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.DecoderException;

/**
 * The installed licence: the stored licence record and the reading of a licence file's
 * parameters. The program's implementation is
 * {@code com.valdador.pwfl.license.internal.LicenseServiceImpl} (bean "licenseService").
 */
public interface LicenseService extends EditableService<License, Long> {

	/** The newest stored licence, or null when none is installed. */
	License getLicense();

	/** The parameters of an uploaded licence file (throws when the file is not a licence). */
	List<String> readLicenseFile(InputStream is) throws LicenseInvalidException, DecoderException, IOException,
			NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException, NoSuchProviderException,
			NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException;

	/** The parameters of the stored licence. */
	List<String> readLicenseFromDB(License license) throws NoSuchAlgorithmException, InvalidKeySpecException,
			InvalidKeyException, UnsupportedEncodingException, NoSuchProviderException, NoSuchPaddingException,
			IllegalBlockSizeException, BadPaddingException;

	/**
	 * Whether the installed licence covers the separately licensed feature. This program's licence
	 * ({@link LicenseData}: client, MAC address, user, session and process limits, dates, processes)
	 * lists no features, so no such feature is covered.
	 */
	default boolean hasFeature(String featureKey) {
		return false;
	}
}
