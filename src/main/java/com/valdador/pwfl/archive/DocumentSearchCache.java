package com.valdador.pwfl.archive;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * The files that each user's last archive search found. A user may open a file that the search
 * showed him even where the document rights alone would not let him; each new search replaces the
 * user's set.
 */
@Component
public class DocumentSearchCache {

	private final Map<String, Set<Long>> fileIdsByUser = new ConcurrentHashMap<String, Set<Long>>();

	public void put(String userName, Set<Long> fileIds) {
		if (userName == null) {
			return;
		}
		fileIdsByUser.put(userName, fileIds == null ? Collections.<Long> emptySet()
				: Collections.unmodifiableSet(new HashSet<Long>(fileIds)));
	}

	public boolean containsFileIdForUser(String userName, Long fileId) {
		if (userName == null || fileId == null) {
			return false;
		}
		Set<Long> fileIds = fileIdsByUser.get(userName);
		return fileIds != null && fileIds.contains(fileId);
	}
}
