package com.valdador.cuf.search.custom;

import com.valdador.cuf.data.GenericDataFinder;
import com.valdador.pwfl.search.SimpleFilter;

import java.util.Map;

/**
 * Marker interface for {@link GenericDataFinder} designed to work with {@link Map} as a result.
 * It has predefined classes - {@link Map} and {@link SimpleFilter}.
 *
 */
public interface SimpleDataFinder extends GenericDataFinder<Map<String, Object>, SimpleFilter> {

}
