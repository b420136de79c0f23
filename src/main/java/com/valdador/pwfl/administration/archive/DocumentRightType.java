package com.valdador.pwfl.administration.archive;

/** What a user may do with one document, each right including the ones before it. */
public enum DocumentRightType {
	NONE,
	READ,
	MODIFY,
	DELETE
}
