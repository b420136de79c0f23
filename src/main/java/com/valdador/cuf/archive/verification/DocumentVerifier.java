package com.valdador.cuf.archive.verification;

import com.valdador.cuf.archive.verification.model.VerificationDefinition;
import com.valdador.cuf.archive.verification.model.VerificationResult;

/**
 * Checks that a process, task or stage has the required number of documents in each configured
 * document class.
 */
public interface DocumentVerifier {

	/**
	 * Metoda wykonująca weryfikacje dokumentów
	 *
	 * @param verificationDefinition definicja weryfikacji
	 * @return wynik weryfikacji
	 */
	VerificationResult verifyDocuments(VerificationDefinition verificationDefinition);
}
