package com.valdador.pwfl.audit.builder;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects the parameters of an audit entry in the order they are given.
 */
public class AuditParamsBuilder {

	private final Map<String, Object> params = new LinkedHashMap<>();

	public AuditParamsBuilder param(String name, Object value) {
		params.put(name, value);
		return this;
	}

	public AuditParamsBuilder params(Map<String, ?> values) {
		params.putAll(values);
		return this;
	}

	public Map<String, Object> build() {
		return new LinkedHashMap<>(params);
	}
}
