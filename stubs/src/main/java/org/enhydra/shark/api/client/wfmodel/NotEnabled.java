// Stand-in for the Shark workflow engine's NotEnabled (the engine is served by no registry).
package org.enhydra.shark.api.client.wfmodel;

/** Stand-in for the Shark workflow engine's NotEnabled. */
public class NotEnabled extends org.enhydra.shark.api.RootException {
    public NotEnabled() { super(); }
    public NotEnabled(String msg) { super(msg); }
    public NotEnabled(String msg, Throwable t) { super(msg, t); }
    public NotEnabled(Throwable t) { super(t); }
}
