package com.valdador.pwfl.archive;

import com.talrarex.database.DocumentTemplateTable;

import java.util.List;

/**
 * Document templates (DocumentTemplateTable rows).
 */
public interface DocumentTemplateService {

	DocumentTemplateTable getByName(String name, String... joins);

	List<DocumentTemplateTable> getAllDocumentTemplatesForProcess(String processDefId);

	/** The template of that name defined for the process definition, or null. */
	DocumentTemplateTable getByNameAndProcess(String name, String processDefId);

}
