// Stand-in for the Shark workflow engine's NotConnected (the engine is served by no registry).
package org.enhydra.shark.api.client.wfservice;

/** Stand-in for the Shark workflow engine's NotConnected. */
public class NotConnected extends org.enhydra.shark.api.RootException {
    public NotConnected() { super(); }
    public NotConnected(String msg) { super(msg); }
    public NotConnected(String msg, Throwable t) { super(msg, t); }
    public NotConnected(Throwable t) { super(t); }
}
