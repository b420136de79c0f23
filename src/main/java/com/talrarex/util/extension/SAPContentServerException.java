/*
 * Checked exception that carries only a message, for content server failures in this package.
 */
package com.talrarex.util.extension;

public class SAPContentServerException extends Exception {
	private static final long serialVersionUID = 1L;

	public SAPContentServerException(String msg) {
		super(msg);
	}
}
