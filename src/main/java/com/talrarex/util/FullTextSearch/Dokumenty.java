package com.talrarex.util.FullTextSearch;

import lombok.Getter;
import lombok.Setter;

/**
 * One full-text search hit: the indexed file (physical_id), its document and document class
 * (document_id, type_id), the Lucene document number and score, and the indexed content.
 */
@Getter
@Setter
public class Dokumenty {

	private int index_id;
	private float score;
	private String physical_id;
	private String document_id;
	private String type_id;
	private String content;
}
