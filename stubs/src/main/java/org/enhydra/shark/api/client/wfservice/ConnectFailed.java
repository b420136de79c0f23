// Stand-in for the Shark workflow engine's ConnectFailed (the engine is served by no registry).
package org.enhydra.shark.api.client.wfservice;

/** Stand-in for the Shark workflow engine's ConnectFailed. */
public class ConnectFailed extends org.enhydra.shark.api.RootException {
    public ConnectFailed() { super(); }
    public ConnectFailed(String msg) { super(msg); }
    public ConnectFailed(String msg, Throwable t) { super(msg, t); }
    public ConnectFailed(Throwable t) { super(t); }
}
