// Stand-in for the Shark workflow engine's NotAssigned (the engine is served by no registry).
package org.enhydra.shark.api.client.wfmodel;

/** Stand-in for the Shark workflow engine's NotAssigned. */
public class NotAssigned extends org.enhydra.shark.api.RootException {
    public NotAssigned() { super(); }
    public NotAssigned(String msg) { super(msg); }
    public NotAssigned(String msg, Throwable t) { super(msg, t); }
    public NotAssigned(Throwable t) { super(t); }
}
