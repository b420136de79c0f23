// Stand-in for the Shark workflow engine's TransactionException (the engine is served by no registry).
package org.enhydra.shark.api;

/** Stand-in for the Shark workflow engine's TransactionException. */
public class TransactionException extends org.enhydra.shark.api.RootException {
    public TransactionException() { super(); }
    public TransactionException(String msg) { super(msg); }
    public TransactionException(String msg, Throwable t) { super(msg, t); }
    public TransactionException(Throwable t) { super(t); }
}
