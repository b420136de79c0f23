package com.talrarex.util.FullTextSearch;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * A full-text search hit: the indexed file (physicalId) of the document (documentId) of the document class
 * (typeId), its score and the indexed content. Two hits of the same file of the same document are equal, whatever
 * their scores.
 */
@Getter
@Setter
@EqualsAndHashCode(of = { "typeId", "documentId", "physicalId" })
public class Document {

	private String physicalId;
	private String documentId;
	private String typeId;
	private float score;
	private String content;
}
