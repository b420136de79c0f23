package com.valdador.pwfl.util;

import com.valdador.pwfl.archive.DocumentClassIndexFinder;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.FileFinder;

/**
 * Hands out the program's finders: each getter returns the Spring bean of that finder.
 */
public class FinderFactory {

    // archive

    public static DocumentClassIndexFinder getDocumentClassIndexFinder() {
        return SpringContext.getBean(DocumentClassIndexFinder.class);
    }

    /** The primary document finder (DocumentFinderImpl). */
    public static DocumentFinder getDocumentFinder() {
        return SpringContext.getBean(DocumentFinder.class);
    }

    public static FileFinder getFileFinder() {
        return SpringContext.getBean(FileFinder.class);
    }
}
