package com.valdador.pwfl.search;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of a search: the rows of the page and the total number of rows that match the search
 * over all pages.
 */
public class CountedResult<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private long total;
	private List<T> data;

	public CountedResult() {
		this(0L, new ArrayList<T>());
	}

	public CountedResult(long total, List<T> data) {
		this.total = total;
		this.data = data;
	}

	public long getTotal() {
		return total;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	public List<T> getData() {
		return data;
	}

	public void setData(List<T> data) {
		this.data = data;
	}
}
