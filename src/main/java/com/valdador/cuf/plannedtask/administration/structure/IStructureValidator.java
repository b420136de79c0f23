package com.valdador.cuf.plannedtask.administration.structure;

import com.valdador.cuf.plannedtask.administration.structure.helper.StructureData;

/**
 * Checks organizational structure data read for an import before anything is written; invalid
 * data throws.
 */
public interface IStructureValidator {

	/** Checks the data for the import mode (e.g. "standard", "append", "override"). */
	void validateStructure(StructureData data, String mode);
}
