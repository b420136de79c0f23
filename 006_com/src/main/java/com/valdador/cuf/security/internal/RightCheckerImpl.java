/*
 * Checks whether the user logged in to the session holds a given right level on a document class.
 * It asks Authorization.checkRight about a dotted right path built from the class id and the
 * level's string, and rethrows an SQLException as ServiceException.
 */
package com.valdador.cuf.security.internal;

import com.talrarex.util.Authorization;
import com.valdador.cuf.security.RightChecker;
import com.valdador.cuf.security.level.DocumentClassRightLevel;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.web.util.SessionUtils;

import java.sql.SQLException;

import org.springframework.stereotype.Component;

@Component
public class RightCheckerImpl implements RightChecker {

	@Override
	public boolean hasRightToDocumentClass(Long documentClassId, DocumentClassRightLevel level) {
		try {
			String userName = SessionUtils.getLoggedUserName();
			int right = Authorization.checkRight(
					"System.Archive.DocClasses." + documentClassId + "." + level.getString(), userName, false, false);
			// Both codes 0 and 1 count as granted, and every other code denies.
			if (right == 0 || right == 1) {
				return true;
			}
			return false;
		} catch (SQLException e) {
			throw new ServiceException(e);
		}
	}

}
