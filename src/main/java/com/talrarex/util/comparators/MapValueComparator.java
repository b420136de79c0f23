package com.talrarex.util.comparators;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders the keys of a map by their values (without regard to case), so that a TreeMap built with
 * it lists the entries by value. Keys of equal values are ordered by the keys themselves, so that
 * no entry is lost; a key missing from the map comes first.
 */
public class MapValueComparator implements Comparator<String> {

	private final Map<String, String> map;

	public MapValueComparator(Map<String, String> map) {
		this.map = map;
	}

	@Override
	public int compare(String a, String b) {
		String va = map.get(a);
		String vb = map.get(b);
		int result;
		if (va == null || vb == null) {
			result = va == null ? (vb == null ? 0 : -1) : 1;
		} else {
			result = va.compareToIgnoreCase(vb);
		}
		return result != 0 ? result : a.compareTo(b);
	}
}
