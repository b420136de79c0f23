/*
 * Holds a document query as a plain mutable bean. Each getter returns the stored field itself, not
 * a copy, so adding to the returned filters, sorters or joins changes this query, and each setter
 * swaps the whole field.
 */
package com.valdador.cuf.web.dto.query;

import com.valdador.pwfl.archive.search.IndexFilter;
import com.valdador.pwfl.search.Sorter;

import java.util.ArrayList;
import java.util.List;

/**
 * A query for the documents of one document class, found by their indexes: filters, sort order, page and the associations fetched with them.
 */
public class DocumentQueryDto {

	private Long documentClassId;

	/**
	 * Starts as an empty list, so filters can be added without a setter call; setFilters may still
	 * put null here.
	 */
	private List<IndexFilter> filters = new ArrayList<IndexFilter>();

	private List<Sorter> sorters = new ArrayList<Sorter>();

	/**
	 * Start and limit are left null unless set; no default page is given here.
	 */
	private Integer start;

	private Integer limit;

	/**
	 * Starts as an empty array rather than null.
	 */
	private String[] joins = new String[0];

	public Long getDocumentClassId() {
		return documentClassId;
	}

	public void setDocumentClassId(Long documentClassId) {
		this.documentClassId = documentClassId;
	}

	public List<IndexFilter> getFilters() {
		return filters;
	}

	public void setFilters(List<IndexFilter> filters) {
		this.filters = filters;
	}

	public List<Sorter> getSorters() {
		return sorters;
	}

	public void setSorters(List<Sorter> sorters) {
		this.sorters = sorters;
	}

	public Integer getStart() {
		return start;
	}

	public void setStart(Integer start) {
		this.start = start;
	}

	public Integer getLimit() {
		return limit;
	}

	public void setLimit(Integer limit) {
		this.limit = limit;
	}

	public String[] getJoins() {
		return joins;
	}

	public void setJoins(String[] joins) {
		this.joins = joins;
	}
}
