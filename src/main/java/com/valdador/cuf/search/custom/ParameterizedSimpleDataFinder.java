package com.valdador.cuf.search.custom;

import java.util.Collections;
import java.util.Map;

/**
 * Custom {@link SimpleDataFinder} which allows to use parameters when executing
 * find method.
 * It has thread-safe parameters.
 */
public abstract class ParameterizedSimpleDataFinder implements SimpleDataFinder {

	/**
	 * Each thread sees only the map it set itself, so one shared finder instance can serve
	 * concurrent searches with different parameters.
	 */
	private final ThreadLocal<Map<String, Object>> parameters = new ThreadLocal<>();

	/**
	 * Returns parameter by given name and cast it to given type. 
	 * 
	 * @param name
	 *            key of parameter
	 * @return parameter or null (if parameter doesn't exist)
	 */
	public <T> T getParameter(String name) {
		return (T) getParameters().get(name);
	}

	/**
	 * Get values of parameters
	 * 
	 * @return parameters of finder
	 */
	public Map<String, Object> getParameters() {
		Map<String, Object> params = parameters.get();
		if (params == null) {
			// With nothing set on this thread, callers get an empty map rather than null, so
			// getParameter returns null instead of throwing.
			params = Collections.emptyMap();
		}
		return params;
	}

	/**
	 * Sets values of parameters
	 * 
	 * @param parameters
	 *            parameters of finder
	 */
	public void setParameters(Map<String, Object> parameters) {
		this.parameters.set(parameters);
	}

	/**
	 * Clears parameters of the finder
	 */
	public void clearParameters() {
		// Removing the thread's entry stops values leaking into a later task run on the same
		// pooled thread.
		this.parameters.remove();
	}

}
