// Stand-in for the Shark workflow engine's BaseException (the engine is served by no registry).
package org.enhydra.shark.api.client.wfbase;

/** Stand-in for the Shark workflow engine's BaseException. */
public class BaseException extends org.enhydra.shark.api.RootException {
    public BaseException() { super(); }
    public BaseException(String msg) { super(msg); }
    public BaseException(String msg, Throwable t) { super(msg, t); }
    public BaseException(Throwable t) { super(t); }
}
