package com.talrarex.util;

import java.io.Serializable;

/**
 * The value of one index (column) of a document: the index id, its display name and its value as
 * text.
 */
public class IndexData implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String name;
	private String value;

	public IndexData() {
	}

	public IndexData(Long id, String value) {
		this.id = id;
		this.value = value;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
}
