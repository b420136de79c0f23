/*
 * Checks a document-class right for the user named in the current session. It builds a right path
 * under system, archive and document classes from the class id and the level name, and asks
 * Authorization for that user's result. A result of 0 or 1 grants the right, and any other value
 * denies it. A SQLException from the check is rethrown as ServiceException.
 */
package com.valdador.cuf.security.internal;

import com.talrarex.database.authorization.RightTreeBuilder;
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
            int right =
                    Authorization.checkRight(RightTreeBuilder.builder().system().archive().docClasses()
                            .custom(documentClassId).custom(level.getString()).build(), userName, false, false);
            if (right == 0 || right == 1) {
                return true;
            } else {
                return false;
            }
        } catch (SQLException e) {
            throw new ServiceException(e);
        }
    }

}
