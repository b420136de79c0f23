package com.valdador.pwfl.archive;

/**
 * The block cipher mode a document class encrypts its files with; the name is the mode of the
 * javax.crypto transformation (algorithm/mode/padding).
 */
public enum CipherMode {
	ECB, CBC
}
