package com.valdador.cuf.util.collection.map;

import java.util.Map;

/**
 * Helpers for maps.
 */
public final class MapUtils {

	private MapUtils() {
	}

	/** The keys of the map, in the map's iteration order. */
	public static String[] keysToArray(Map<String, ?> map) {
		return map.keySet().toArray(new String[0]);
	}
}
