/*
 * Holds the fixed server name string used across this package; the private constructor stops
 * anyone creating instances.
 */
package com.talrarex.util.extension;

public final class Constants {
	public static final String SERVER_NAME = "SAP Content Server";
		
	private Constants() {
	}
}
