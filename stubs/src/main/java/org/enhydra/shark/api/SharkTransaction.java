// Stand-in for the Shark workflow engine's SharkTransaction (the engine is served by no registry).
package org.enhydra.shark.api;

/** Stand-in for the Shark workflow engine's SharkTransaction. A unit of work on the engine: changes are undone by rollback, kept by commit */
public interface SharkTransaction {
    void commit() throws TransactionException;
    void rollback() throws TransactionException;
    void release() throws TransactionException;
    boolean isReadOnly();
    void setReadOnly(boolean readOnly);
}
