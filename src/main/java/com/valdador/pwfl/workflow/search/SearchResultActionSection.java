package com.valdador.pwfl.workflow.search;

import com.valdador.pwfl.web.ui.section.SectionHolder;

import java.util.UUID;

/**
 * The result of one run of a search view, stored with the SectionHolder so that the actions of
 * the result menu can act on it: the view, whether processes or activities were searched, the
 * query and the number of results.
 */
public class SearchResultActionSection implements SectionHolder.Section {

	public enum SearchType {
		PROCESS, ACTIVITY
	}

	private final String id = UUID.randomUUID().toString();

	private final String viewId;

	private final SearchType type;

	private final SearchQuery query;

	private final int count;

	public SearchResultActionSection(String viewId, SearchType type, SearchQuery query, int count) {
		this.viewId = viewId;
		this.type = type;
		this.query = query;
		this.count = count;
	}

	@Override
	public String getId() {
		return id;
	}

	public String getViewId() {
		return viewId;
	}

	public SearchType getType() {
		return type;
	}

	public SearchQuery getQuery() {
		return query;
	}

	public int getCount() {
		return count;
	}
}
