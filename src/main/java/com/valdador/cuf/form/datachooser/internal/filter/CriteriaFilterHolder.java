package com.valdador.cuf.form.datachooser.internal.filter;

import com.valdador.cuf.exception.CUFServiceException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.reflections.Reflections;
import org.reflections.scanners.Scanner;

/**
 * Manager for Criteria Filters. On creation, it reads all filters implementing the interface that are available in
 * this package and provides access to a single filter.
 * 
 */
public class CriteriaFilterHolder {

	/**
	 * Map of all available filters. Name convention is: <code>GROUP.TYPE</code>
	 */
	private Map<String, CriteriaFilter> filters = new HashMap<>();

	private static CriteriaFilterHolder instance;
	
	private CriteriaFilter defaultFilter;

	private CriteriaFilterHolder() {
		// Scans only this package and its subpackages, so a filter placed elsewhere is never
		// registered. Every subtype needs a public no-argument constructor, or construction fails.
		Reflections reflections = new Reflections(getClass().getPackage().getName(), new Scanner[0]);
		Set<Class<? extends CriteriaFilter>> subTypes = reflections.getSubTypesOf(CriteriaFilter.class);
		for (Class<? extends CriteriaFilter> type : subTypes) {
			try {
				CriteriaFilter cf = type.newInstance();
				// Keys follow GROUP.TYPE, e.g. "user" and "fullName" give "user.fullName". A later
				// filter with the same key replaces the earlier one.
				filters.put(cf.getGroup() + "." + cf.getName(), cf);
			} catch (Exception e) {
				throw new CUFServiceException("Can't create class: " + type, e);
			}
		}
		// Stays null if no filter reports group "standard" and name "ilike".
		defaultFilter = filters.get("standard.ilike");
	}

	/**
	 * Lazy creation with no synchronization, so concurrent first calls may each build and scan.
	 */
	public static CriteriaFilterHolder getInstance() {
		if(instance == null)
			instance = new CriteriaFilterHolder();
		return instance;
	}
	
	/**
	 * An unknown or null name falls back to the default filter instead of failing.
	 */
	public static CriteriaFilter getFilter(String name) {
		CriteriaFilter cf = getInstance().filters.get(name);
		if(cf == null)
			return getInstance().defaultFilter;
		return cf;
	}
	
}
