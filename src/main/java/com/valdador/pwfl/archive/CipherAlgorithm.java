package com.valdador.pwfl.archive;

/**
 * The algorithms a document class can encrypt its files with. The name is what the class stores
 * (pm_docclasses.cipher_algorithm) and what CipherManager hands to javax.crypto; the same four
 * that the document class import accepts.
 */
public enum CipherAlgorithm {
	AES, Blowfish, DES, RC2
}
