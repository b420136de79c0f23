package com.valdador.pwfl.archive;

import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.io.File;
import java.util.List;

import org.hibernate.criterion.DetachedCriteria;

/**
 * Document classes of the archive: creating (with their index table), changing, deleting,
 * their indexes and actions, and where their files are kept.
 */
public interface DocumentClassService {

	void createDocumentClass(DocumentClass dc);

	void updateDocumentClass(DocumentClass dc);

	void deleteDocumentClass(String name);

	void deleteDocumentClass(Long documentClassId);

	void addIndexToDocumentClass(Long docClassId, DocumentClassIndex index);

	void removeIndexFromDocumentClass(Long docClassId, String indexName);

	void addActionToDocumentClass(Long docClassId, DocumentClassAction action);

	void removeActionFromDocumentClass(Long docClassId, String actionName);

	/** The folder on disk where the class's files are kept. */
	String getFullPathForDocClass(Long docClassId);

	File getDocumentClassDirectory(Long docClassId);

	DocumentClass getDocumentClass(String name, String... joins);

	/** Classes the user may add documents to (withAddingRight) or read. */
	List<DocumentClass> getDocumentClassesForUser(String userName, boolean withAddingRight);

	List<DocumentClass> getDocumentClassesForUser(String userName);

	/** Classes the user may add documents to from that source. */
	List<DocumentClass> getDocumentClassesForUser(String userName, DocumentUploadSource source);

	/** The class's name or description in the user's language. */
	String getDocumentClassTranslation(Long documentClassId, TranslatedFieldType type);

	/** The index's name or description in the user's language. */
	String getDocumentClassIndexTranslation(Long documentClassIndexId, TranslatedFieldType type);

	DocumentClass get(Long id);

	DocumentClass get(Long id, String... joins);

	List<DocumentClass> getAll(String... joins);

	List<DocumentClass> findByCriteria(DetachedCriteria dc);

}
