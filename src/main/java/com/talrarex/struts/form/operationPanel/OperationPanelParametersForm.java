package com.talrarex.struts.form.operationPanel;

import org.apache.struts.action.ActionForm;

/**
 * Struts form of one operation panel element: the panel, the element's type with its parameter
 * ("type|parameter"), its name, position and whether its count is shown.
 */
public class OperationPanelParametersForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String panelId;
	private String typeParameter;
	private String name;
	private Boolean isCounted;
	private Long position;

	public String getPanelId() {
		return panelId;
	}

	public void setPanelId(String panelId) {
		this.panelId = panelId;
	}

	public String getTypeParameter() {
		return typeParameter;
	}

	public void setTypeParameter(String typeParameter) {
		this.typeParameter = typeParameter;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Boolean getIsCounted() {
		return isCounted;
	}

	public void setIsCounted(Boolean isCounted) {
		this.isCounted = isCounted;
	}

	public Long getPosition() {
		return position;
	}

	public void setPosition(Long position) {
		this.position = position;
	}
}
