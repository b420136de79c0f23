package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

/**
 * One variable of a report definition (an element of the report form's indexed property "variable"): its name and shown name, filter values, sort type and position, and the checkboxes ("on") for showing it, grouping by it and its aggregates.
 */
public class ReportVariableForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String name;
	private String viewname;
	private String value;
	private String value2;
	private String sortType;
	private String position;
	private String active;
	private String grouped;
	private String sum;
	private String avg;
	private String min;
	private String max;
	private String count;

	public ReportVariableForm() {
	}

	/** The first nine fields in their order (name, shown name, both values, sort, position, the shown, grouped and sum flags). */
	public ReportVariableForm(String name, String viewname, String value, String value2, String sortType,
			String position, String active, String grouped, String sum) {
		this.name = name;
		this.viewname = viewname;
		this.value = value;
		this.value2 = value2;
		this.sortType = sortType;
		this.position = position;
		this.active = active;
		this.grouped = grouped;
		this.sum = sum;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getViewname() {
		return viewname;
	}

	public void setViewname(String viewname) {
		this.viewname = viewname;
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

	public String getActive() {
		return active;
	}

	public void setActive(String active) {
		this.active = active;
	}

	public String getGrouped() {
		return grouped;
	}

	public void setGrouped(String grouped) {
		this.grouped = grouped;
	}

	public String getSum() {
		return sum;
	}

	public void setSum(String sum) {
		this.sum = sum;
	}

	public String getAvg() {
		return avg;
	}

	public void setAvg(String avg) {
		this.avg = avg;
	}

	public String getMin() {
		return min;
	}

	public void setMin(String min) {
		this.min = min;
	}

	public String getMax() {
		return max;
	}

	public void setMax(String max) {
		this.max = max;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

}
