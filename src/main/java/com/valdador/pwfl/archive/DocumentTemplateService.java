package com.valdador.pwfl.archive;

import com.talrarex.database.DocumentTemplateTable;


/**
 * Document templates (DocumentTemplateTable rows).
 */
public interface DocumentTemplateService {

	DocumentTemplateTable getByName(String name, String... joins);

	/** The template of that name defined for the process definition, or null. */
	DocumentTemplateTable getByNameAndProcess(String name, String processDefId);

	/** The templates defined for the process definition. */
	java.util.List<DocumentTemplateTable> getAllDocumentTemplatesForProcess(String processDefId);

}
