// Stand-in for the Shark workflow engine's AlreadyRunning (the engine is served by no registry).
package org.enhydra.shark.api.client.wfmodel;

/** Stand-in for the Shark workflow engine's AlreadyRunning. */
public class AlreadyRunning extends org.enhydra.shark.api.RootException {
    public AlreadyRunning() { super(); }
    public AlreadyRunning(String msg) { super(msg); }
    public AlreadyRunning(String msg, Throwable t) { super(msg, t); }
    public AlreadyRunning(Throwable t) { super(t); }
}
