package com.valdador.pwfl.administration.archive;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** A user or a group (resourceId) holding a right to the documents of a document class. */
@Getter
@AllArgsConstructor
public class DocumentClassRightInfo {

	private final String resourceId;
	private final boolean group;
	private final DocumentClassRightType rightType;
}
