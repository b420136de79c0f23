package com.valdador.pwfl.xpdl;

import com.valdador.pwfl.xpdl.exception.XpdlPackageValidationException;

import org.w3c.dom.Document;

/**
 * Checks an XPDL package before it is loaded into the engine.
 */
public interface XpdlPackageValidator {

	/**
	 * @param xpdl the package document
	 * @throws XpdlPackageValidationException at the first rule the package breaks
	 */
	void validate(Document xpdl) throws XpdlPackageValidationException;
}
