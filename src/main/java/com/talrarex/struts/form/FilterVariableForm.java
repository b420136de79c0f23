package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

/**
 * One column of a report's result filter (an element of the filter form's indexed property "filter"): its name, shown name and type, the filter values, sort type, position, whether it is shown ("on") and whether it is an aggregate ("true").
 */
public class FilterVariableForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String name;
	private String viewName;
	private String type;
	private String value;
	private String value2;
	private String sortType;
	private String position;
	private String visible;
	private String aggr;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getViewName() {
		return viewName;
	}

	public void setViewName(String viewName) {
		this.viewName = viewName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue2() {
		return value2;
	}

	public void setValue2(String value2) {
		this.value2 = value2;
	}

	public String getSortType() {
		return sortType;
	}

	public void setSortType(String sortType) {
		this.sortType = sortType;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getVisible() {
		return visible;
	}

	public void setVisible(String visible) {
		this.visible = visible;
	}

	public String getAggr() {
		return aggr;
	}

	public void setAggr(String aggr) {
		this.aggr = aggr;
	}

}
