package com.valdador.pwfl.administration.archive;

import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.archive.DocumentClass;

import java.util.List;
import java.util.Set;

/** The rights to the documents of document classes and their protection conditions. */
public interface DocumentClassProtectionService {

	/** Who holds the read, modify and delete rights to the class's documents (directly or through a higher level). */
	List<DocumentClassRightInfo> getDocumentClassRights(Long docClassId);

	/**
	 * The user's right to the document of the file: the highest of the class rights held by the user or one of the
	 * groups, none when the document fails the user's protection conditions of the class.
	 */
	DocumentRightType getDocumentRightForUser(DocumentClass documentClass, List<DocumentClassRightInfo> documentClassRights, Long fileId,
			String userName, Set<UserGroup> userGroups);
}
