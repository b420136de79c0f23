package com.valdador.pwfl.administration.configuration;

import com.valdador.pwfl.administration.configuration.exception.SystemParameterAlreadyExists;
import com.valdador.pwfl.administration.configuration.exception.SystemParameterNotExists;

import java.util.List;

/**
 * Creates, changes and removes system parameters.
 */
public interface SystemParameterService {

	/** The parameter with that key; null when there is none. */
	SystemParameter getParameter(String key);

	void update(SystemParameter parameter);

	/**
	 * Makes the given values the parameter's combo values: values with the id of one of its
	 * values change that value, values without an id are added, and its other values are removed.
	 */
	void updateComboValues(SystemParameter parameter, List<ComboValue> comboValues);

	/** Saves a new parameter, in its category (made when no category has that key). */
	void create(SystemParameter parameter) throws SystemParameterAlreadyExists;

	void delete(String key) throws SystemParameterNotExists;
}
