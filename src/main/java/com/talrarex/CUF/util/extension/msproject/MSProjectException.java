/*
 * A checked exception for failures while building project files, optionally carrying the
 * underlying cause.
 */
package com.talrarex.CUF.util.extension.msproject;

public class MSProjectException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public MSProjectException(String message, Throwable cause){
		super(message, cause);
	}
	
	public MSProjectException(String message){
		super(message);
	}

}
