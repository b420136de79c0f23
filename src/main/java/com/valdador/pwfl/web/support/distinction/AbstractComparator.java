/*
 * Abstract base for distinction comparators that redeclares all four DistinctionComparator methods
 * as abstract, so a concrete subclass must supply its name, its condition check, its editor field
 * definitions and its display text.
 */
package com.valdador.pwfl.web.support.distinction;

import com.talrarex.util.AdvanceSearchResult.AdvanceVariable;

import java.util.List;

/**
 * Klasa abstrakcyjna implementująca interfejs
 * DistinctionComparator, bazowa dla własnych komparatorów.
 *
 */
public abstract class AbstractComparator implements DistinctionComparator {

	@Override
	public abstract String getName();
	
	@Override
	public abstract boolean compare(List<AdvanceVariable> variables, List<Field> fields) throws Exception;
	
	@Override
	public abstract List<Field> getFieldsDefinition(String viewId);

	@Override
	public abstract String getConditionToDisplay(List<Field> fields);
}
