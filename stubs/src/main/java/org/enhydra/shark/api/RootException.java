// Stand-in for the Shark workflow engine's RootException (the engine is served by no registry).
// Unchecked here: the program both catches it around MiscUtilities.passwordDigest and calls that method without a handler.
package org.enhydra.shark.api;

/** Stand-in for the Shark workflow engine's RootException. */
public class RootException extends RuntimeException {
    public RootException() { super(); }
    public RootException(String msg) { super(msg); }
    public RootException(String msg, Throwable t) { super(msg, t); }
    public RootException(Throwable t) { super(t); }
}
