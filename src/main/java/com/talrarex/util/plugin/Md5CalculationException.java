package com.talrarex.util.plugin;

/**
 * Wyjątek informujący, że program nie mógł obliczyć sumy kontrolnej MD5
 * pliku wtyczki
 *
 */
public class Md5CalculationException extends Exception {
	private static final long serialVersionUID = -6804909226748084072L;
	
	public Md5CalculationException() {
		
	}
	
	public Md5CalculationException(String message) {
		super(message);
	}
	
	/**
	 * Plugin.calculateMd5 uses this constructor to wrap every failure to open, read or hash the
	 * jar.
	 */
	public Md5CalculationException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public Md5CalculationException(Throwable cause) {
		super(cause);
	}
}
