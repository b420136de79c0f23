package com.valdador.pwfl.administration.archive;

/** The rights to the documents of a document class, by the level under the class in the rights tree. */
public enum DocumentClassRightType {
	READ("read"),
	MODIFY("modify"),
	DELETE("delete"),
	PRINTING("printing");

	private final String subPath;

	DocumentClassRightType(String subPath) {
		this.subPath = subPath;
	}

	/** The level's name under system.archive.docclasses.&lt;class id&gt;. */
	public String getSubPath() {
		return subPath;
	}
}
