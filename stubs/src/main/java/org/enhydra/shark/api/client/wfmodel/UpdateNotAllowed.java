package org.enhydra.shark.api.client.wfmodel;

/** Stand-in for the Shark workflow engine's UpdateNotAllowed. */
public class UpdateNotAllowed extends Exception {
    public UpdateNotAllowed() { super(); }
    public UpdateNotAllowed(String msg) { super(msg); }
    public UpdateNotAllowed(String msg, Throwable t) { super(msg, t); }
    public UpdateNotAllowed(Throwable t) { super(t); }
}
