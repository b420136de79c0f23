package com.valdador.cuf.web.dto.form;

import java.util.List;
import java.util.Map;

/**
 * A table (dynamic table) of a form template: its title and its rows, each row the values by
 * column id.
 */
public class FormTemplateGridDto {

	private String title;
	private List<Map<String, Object>> data;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<Map<String, Object>> getData() {
		return data;
	}

	public void setData(List<Map<String, Object>> data) {
		this.data = data;
	}
}
