// Stand-in for the Shark workflow engine's CannotStart (the engine is served by no registry).
package org.enhydra.shark.api.client.wfmodel;

/** Stand-in for the Shark workflow engine's CannotStart. */
public class CannotStart extends org.enhydra.shark.api.RootException {
    public CannotStart() { super(); }
    public CannotStart(String msg) { super(msg); }
    public CannotStart(String msg, Throwable t) { super(msg, t); }
    public CannotStart(Throwable t) { super(t); }
}
