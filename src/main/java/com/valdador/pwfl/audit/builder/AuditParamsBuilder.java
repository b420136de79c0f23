package com.valdador.pwfl.audit.builder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Collects the parameters of an audit entry in the order they are given.
 */
public class AuditParamsBuilder {

	private final Map<String, Object> params = new LinkedHashMap<>();

	public AuditParamsBuilder param(String name, Object value) {
		params.put(name, value);
		return this;
	}

	/** A value that changed, as "old;new" (the formatters show it "old > new"); an unchanged one as it is. */
	public AuditParamsBuilder param(String name, Object oldValue, Object newValue) {
		if (Objects.equals(oldValue, newValue)) {
			return param(name, newValue);
		}
		return param(name, Objects.toString(oldValue, "") + ";" + Objects.toString(newValue, ""));
	}

	public AuditParamsBuilder params(Map<String, ?> values) {
		params.putAll(values);
		return this;
	}

	public Map<String, Object> build() {
		return new LinkedHashMap<>(params);
	}
}
