/*
 * Answers whether the current user holds a right level on a document class.
 */
package com.valdador.cuf.security;

import com.valdador.cuf.security.level.DocumentClassRightLevel;

public interface RightChecker {

    boolean hasRightToDocumentClass(Long documentClassId, DocumentClassRightLevel level);
}
