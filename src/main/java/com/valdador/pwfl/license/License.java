package com.valdador.pwfl.license;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * An installed licence: the encrypted licence data with the public key that opens it, and the
 * encrypted dates field (issue date and the last date the program saw) kept up by
 * {@link TrialTimerTask}. The newest row is the licence in force.
 */
@Entity
@Table(name = "pm_license")
public class License {

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	@Type(type = "org.hibernate.type.BinaryType")
	@Column(name = "licensedata")
	private byte[] licenseData;

	@Type(type = "org.hibernate.type.BinaryType")
	@Column(name = "publickey")
	private byte[] publicKey;

	@Type(type = "org.hibernate.type.BinaryType")
	@Column(name = "dates")
	private byte[] dates;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public byte[] getLicenseData() {
		return licenseData;
	}

	public void setLicenseData(byte[] licenseData) {
		this.licenseData = licenseData;
	}

	public byte[] getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(byte[] publicKey) {
		this.publicKey = publicKey;
	}

	public byte[] getDates() {
		return dates;
	}

	public void setDates(byte[] dates) {
		this.dates = dates;
	}
}
