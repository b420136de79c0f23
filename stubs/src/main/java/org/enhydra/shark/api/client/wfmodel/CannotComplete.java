// Stand-in for the Shark workflow engine's CannotComplete (the engine is served by no registry).
package org.enhydra.shark.api.client.wfmodel;

/** Stand-in for the Shark workflow engine's CannotComplete. */
public class CannotComplete extends org.enhydra.shark.api.RootException {
    public CannotComplete() { super(); }
    public CannotComplete(String msg) { super(msg); }
    public CannotComplete(String msg, Throwable t) { super(msg, t); }
    public CannotComplete(Throwable t) { super(t); }
}
