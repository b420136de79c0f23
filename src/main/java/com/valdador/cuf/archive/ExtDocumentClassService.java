package com.valdador.cuf.archive;

/**
 * The CUF extension's document class service, as CufServiceFactory hands it out. No caller in the tree
 * calls a member of it yet.
 */
public interface ExtDocumentClassService {
}
