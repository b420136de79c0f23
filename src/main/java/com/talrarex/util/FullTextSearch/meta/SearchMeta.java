package com.talrarex.util.FullTextSearch.meta;

import lombok.Getter;
import lombok.Setter;

/** What a full-text search looks for (the phrase, Lucene's query syntax) and whether its hits carry their content. */
@Getter
@Setter
public class SearchMeta {

	private String phrase;
	private Boolean showContent;
}
