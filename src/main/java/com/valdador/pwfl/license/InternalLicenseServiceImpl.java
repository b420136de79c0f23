/*
 * Stores the main license in the database and reads it back. saveLicense decrypts a license file
 * into separator-split values and rejects it on a wrong value count or a failed verification. It
 * then saves a License row holding the encrypted data and public key, resets the shared
 * LicenseAccessor data and updates the same row with an encrypted date pair. getLicense returns
 * the row with the highest id, so the last saved license is the one readLicenseDataFromDatabase
 * decrypts.
 */
package com.valdador.pwfl.license;

import com.talrarex.security.TextCipher;
import com.valdador.pwfl.license.exceptions.LicenseInvalidException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("internalLicenseService")
public class InternalLicenseServiceImpl implements InternalLicenseService {

	@Autowired
	private LicenseDecrypter decrypter;
	
	@Autowired
	private LicenseDao dao;
	
	@Override
	@Transactional
	public License getLicense() {
      License license = null;
      DetachedCriteria dc = DetachedCriteria.forClass(License.class);
        dc.addOrder( Order.desc("id") );
      // Ordered by id descending with offset 0 and limit 1, so only the newest row is read; an
      // empty table leaves license null.
      List<License> licenses = dao.findByCriteria(dc, 0, 1);
      if (!licenses.isEmpty()) {
        license = licenses.get(0);
      }
 
      return license;

	}

	@Override
	@Transactional
	public void saveLicense(Resource resource) throws Exception {
		// The stream is closed quietly even when parsing or saving throws.
		InputStream is = resource.getInputStream();
		try {
			LicenseFile license = new LicenseFile(is);
			saveLicense(license);
		} finally {
			IOUtils.closeQuietly(is);
		}
	}
	
	@Override
	@Transactional
	public void saveLicense(LicenseFile licenseFile) throws Exception {
		List<String> parameters = readLicenseData(licenseFile);
		// Checked before verification, so a file with the wrong number of values never reaches
		// LicenseVerificator.
		if (parameters.size() != LicenseData.getNumberOfParams()) {
			throw new LicenseInvalidException("Invalid license file");
		}

		LicenseVerificator.canLicenseBeLoad(parameters);
		License license = new License();
		license.setLicenseData(licenseFile.getEncryptedData());
		license.setPublicKey(licenseFile.getPublicKey().getEncoded());
		dao.save(license);
		
		// licencja zapisana, przeładowanie danych i zapis zaszyfrowanych dat
		LicenseAccessor.resetLicenseData();
		String createdDate = LicenseAccessor.getInstance().getCreatedDate();

		// The created date is written twice, joined by the dates separator, encrypted, then stored
		// as bytes in the platform default charset.
		license.setDates(TextCipher.encrypt(createdDate + LicenseData.getDatesSeparator() + createdDate).getBytes());
		dao.update(license);
	}

	@Override
	@Transactional
	public List<String> readLicenseDataFromDatabase() throws Exception {
		License license = getLicense();
	    if (license == null) {
	        // No stored license is treated as an invalid license rather than returning null.
	        throw new LicenseInvalidException();
	    }
		byte[] licenseData = license.getLicenseData();
		byte[] publicKey = license.getPublicKey();
		LicenseFile licenseFile = new LicenseFile(licenseData, publicKey);
		return readLicenseData(licenseFile);
	}

	@Override
	public List<String> readLicenseData(InputStream is) throws Exception {
		LicenseFile licenseFile = new LicenseFile(is);
		return readLicenseData(licenseFile);
	}

	@Override
	public List<String> readLicenseData(LicenseFile licenseFile) throws Exception {
		String decryptedText = decrypter.decrypt(licenseFile);
		// split treats the separator as a regular expression and drops trailing empty values. The
		// values are copied into an ArrayList so callers may modify the list.
		return new ArrayList<String>(Arrays.asList(decryptedText.split(LicenseData.getValuesSeparator())));
	}

}
