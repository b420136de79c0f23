/*
 * Exposes a single POST endpoint at "cuf/document/verifier" that reads a VerificationDefinition
 * from the JSON body and hands it to DocumentVerifier. It logs the definition and the returned
 * result at info level and sends the result back as the response body.
 */
package com.valdador.cuf.web.controller.archive;

import com.valdador.cuf.archive.verification.DocumentVerifier;
import com.valdador.cuf.archive.verification.model.VerificationDefinition;
import com.valdador.cuf.archive.verification.model.VerificationResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "cuf/document/verifier")
public class DocumentVerifierController {

	private static final Logger log = LoggerFactory.getLogger(DocumentVerifierController.class);

	@Autowired
	private DocumentVerifier documentVerifier;
	
	@RequestMapping(method = RequestMethod.POST)
	@ResponseBody
	public VerificationResult find(@RequestBody VerificationDefinition verificationDefinition) {
		log.info("Definicja weryfikacji: {}", verificationDefinition);
		VerificationResult result = documentVerifier.verifyDocuments(verificationDefinition);
		log.info("Wynik weryfikacji: {}", result);
		return result;
	}

}
