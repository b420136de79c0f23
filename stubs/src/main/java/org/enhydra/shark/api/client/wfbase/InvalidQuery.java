// Stand-in for the Shark workflow engine's InvalidQuery (the engine is served by no registry).
package org.enhydra.shark.api.client.wfbase;

/** Stand-in for the Shark workflow engine's InvalidQuery. */
public class InvalidQuery extends org.enhydra.shark.api.RootException {
    public InvalidQuery() { super(); }
    public InvalidQuery(String msg) { super(msg); }
    public InvalidQuery(String msg, Throwable t) { super(msg, t); }
    public InvalidQuery(Throwable t) { super(t); }
}
