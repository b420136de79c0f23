package com.valdador.pwfl.audit;

/**
 * One parameter of an audit as the audit details show it: its message key name
 * ("AUDIT_PARAM_...") and its formatted value.
 */
public class AuditParam {

	private String paramName;
	private String paramValue;

	public String getParamName() {
		return paramName;
	}

	public void setParamName(String paramName) {
		this.paramName = paramName;
	}

	public String getParamValue() {
		return paramValue;
	}

	public void setParamValue(String paramValue) {
		this.paramValue = paramValue;
	}
}
