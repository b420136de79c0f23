package com.valdador.cuf.web.dto.form;

import java.util.List;

/**
 * A form template as the form pages send and receive it (and as its JSON is stored): name, owner,
 * category, the process and activity it belongs to, whether it is the owner's default, the format
 * version, and the saved values of the form's fields and grids.
 */
public class FormTemplateDto {

	/** The saved value of one form field. */
	public static class Field {
		private String id;
		private Object value;

		public Field() {
		}

		public Field(String id, Object value) {
			this.id = id;
			this.value = value;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public Object getValue() {
			return value;
		}

		public void setValue(Object value) {
			this.value = value;
		}
	}

	private String name;
	private String owner;
	private String category;
	private String processType;
	private String activityType;
	private boolean defaultTemplate;
	private int version;
	private List<Field> fields;
	private List<FormTemplateGridDto> grids;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getProcessType() {
		return processType;
	}

	public void setProcessType(String processType) {
		this.processType = processType;
	}

	public String getActivityType() {
		return activityType;
	}

	public void setActivityType(String activityType) {
		this.activityType = activityType;
	}

	public boolean isDefaultTemplate() {
		return defaultTemplate;
	}

	public void setDefaultTemplate(boolean defaultTemplate) {
		this.defaultTemplate = defaultTemplate;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public List<Field> getFields() {
		return fields;
	}

	public void setFields(List<Field> fields) {
		this.fields = fields;
	}

	public List<FormTemplateGridDto> getGrids() {
		return grids;
	}

	public void setGrids(List<FormTemplateGridDto> grids) {
		this.grids = grids;
	}

	@Override
	public String toString() {
		return "FormTemplateDto[name=" + name + ", owner=" + owner + ", category=" + category + ", process="
				+ processType + ", activity=" + activityType + "]";
	}
}
