// Stand-in for the Shark workflow engine's UserTransaction (the engine is served by no registry).
package org.enhydra.shark.api;

/** Stand-in for the Shark workflow engine's UserTransaction. */
public interface UserTransaction {
    void commit() throws TransactionException;
    void rollback() throws TransactionException;
    void release() throws TransactionException;
}
