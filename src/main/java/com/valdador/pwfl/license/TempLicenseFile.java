package com.valdador.pwfl.license;

/**
 * The licence file last read (previewed) by the program: its encrypted data and public key,
 * kept until the administrator confirms that it is to be installed.
 */
public class TempLicenseFile {

	private static final TempLicenseFile INSTANCE = new TempLicenseFile();

	private byte[] licenseData;
	private byte[] publicKey;

	private TempLicenseFile() {
	}

	public static TempLicenseFile getInstance() {
		return INSTANCE;
	}

	public synchronized byte[] getLicenseData() {
		return licenseData;
	}

	public synchronized void setLicenseData(byte[] licenseData) {
		this.licenseData = licenseData;
	}

	public synchronized byte[] getPublicKey() {
		return publicKey;
	}

	public synchronized void setPublicKey(byte[] publicKey) {
		this.publicKey = publicKey;
	}
}
