// Stand-in for the Shark workflow engine's UpdateNotAllowed (the engine is served by no registry).
package org.enhydra.shark.api.client.wfmodel;

/** Stand-in for the Shark workflow engine's UpdateNotAllowed. */
public class UpdateNotAllowed extends org.enhydra.shark.api.RootException {
    public UpdateNotAllowed() { super(); }
    public UpdateNotAllowed(String msg) { super(msg); }
    public UpdateNotAllowed(String msg, Throwable t) { super(msg, t); }
    public UpdateNotAllowed(Throwable t) { super(t); }
}
