package com.valdador.pwfl.archive;

import java.util.List;

/**
 * Protections of document classes: which users and groups see which documents of a class.
 */
public interface DocumentProtectionService {

	List<DocumentProtection> getDocumentProtectionForUser(String userId, boolean isGroup, Long docClassId);

	List<DocumentProtection> getDocumentProtectionForGroup(String groupName, Long docClassId);

	List<DocumentProtection> getDocumentProtection(Long docClassId);

	void deleteDocumentProtection(Long id);

	/** Deletes every protection of a user or group; gives how many were deleted. */
	int deleteByResource(String resourceId, boolean isGroup);

	void createDocumentProtection(DocumentProtection dp);

	void updateDocumentProtection(DocumentProtection dp);
}
