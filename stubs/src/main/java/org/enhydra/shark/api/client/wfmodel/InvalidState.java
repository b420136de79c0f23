// Stand-in for the Shark workflow engine's InvalidState (the engine is served by no registry).
package org.enhydra.shark.api.client.wfmodel;

/** Stand-in for the Shark workflow engine's InvalidState. */
public class InvalidState extends org.enhydra.shark.api.RootException {
    public InvalidState() { super(); }
    public InvalidState(String msg) { super(msg); }
    public InvalidState(String msg, Throwable t) { super(msg, t); }
    public InvalidState(Throwable t) { super(t); }
}
