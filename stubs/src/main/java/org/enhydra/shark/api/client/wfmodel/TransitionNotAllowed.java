// Stand-in for the Shark workflow engine's TransitionNotAllowed (the engine is served by no registry).
package org.enhydra.shark.api.client.wfmodel;

/** Stand-in for the Shark workflow engine's TransitionNotAllowed. */
public class TransitionNotAllowed extends org.enhydra.shark.api.RootException {
    public TransitionNotAllowed() { super(); }
    public TransitionNotAllowed(String msg) { super(msg); }
    public TransitionNotAllowed(String msg, Throwable t) { super(msg, t); }
    public TransitionNotAllowed(Throwable t) { super(t); }
}
