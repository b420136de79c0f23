// Stand-in for the Shark workflow engine's InvalidData (the engine is served by no registry).
package org.enhydra.shark.api.client.wfmodel;

/** Stand-in for the Shark workflow engine's InvalidData. */
public class InvalidData extends org.enhydra.shark.api.RootException {
    public InvalidData() { super(); }
    public InvalidData(String msg) { super(msg); }
    public InvalidData(String msg, Throwable t) { super(msg, t); }
    public InvalidData(Throwable t) { super(t); }
}
