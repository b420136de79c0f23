package com.valdador.pwfl.archive;

/**
 * Where documents are being added from, when the document classes open to a user are listed.
 */
public enum DocumentUploadSource {
	PROCESS
}
