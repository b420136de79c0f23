package com.valdador.cuf.administartion.structure;

import java.util.List;

/**
 * Queries on positions that the CUF tasks need.
 */
public interface PositionHelper {

	/** The symbols of all positions. */
	List<String> getAllPositionSymbols();
}
