package com.valdador.pwfl.administration.configuration;

import java.util.List;

/**
 * Reads system parameters and their categories.
 */
public interface SystemParameterFinder {

	/** The parameters that clients outside the administration may read. */
	List<SystemParameter> getPublicSystemParameters();

	/** The parameters of the category with that key. */
	List<SystemParameter> findByCategory(String categoryKey);

	/** Every category, ordered by key, with the named associations (e.g. "systemParameters") loaded. */
	List<Category> getAllCategories(String... joins);
}
