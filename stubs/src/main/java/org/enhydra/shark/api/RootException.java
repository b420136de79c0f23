// Stand-in for the Shark workflow engine's RootException (the engine is served by no registry).
package org.enhydra.shark.api;

/** Stand-in for the Shark workflow engine's RootException. */
public class RootException extends Exception {
    public RootException() { super(); }
    public RootException(String msg) { super(msg); }
    public RootException(String msg, Throwable t) { super(msg, t); }
    public RootException(Throwable t) { super(t); }
}
