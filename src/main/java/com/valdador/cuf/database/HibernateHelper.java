package com.valdador.cuf.database;

import java.sql.Blob;
import java.sql.SQLException;

import javax.sql.rowset.serial.SerialBlob;

/**
 * Helpers for values that Hibernate maps.
 */
public class HibernateHelper {

	private HibernateHelper() {
	}

	/** A Blob holding the bytes, for a Blob property of an entity. */
	public static Blob createBlob(byte[] bytes) {
		try {
			return new SerialBlob(bytes);
		} catch (SQLException e) {
			throw new IllegalStateException("Could not make a Blob of " + bytes.length + " bytes", e);
		}
	}
}
