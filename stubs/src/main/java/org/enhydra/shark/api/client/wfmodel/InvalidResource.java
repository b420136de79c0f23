// Stand-in for the Shark workflow engine's InvalidResource (the engine is served by no registry).
package org.enhydra.shark.api.client.wfmodel;

/** Stand-in for the Shark workflow engine's InvalidResource. */
public class InvalidResource extends org.enhydra.shark.api.RootException {
    public InvalidResource() { super(); }
    public InvalidResource(String msg) { super(msg); }
    public InvalidResource(String msg, Throwable t) { super(msg, t); }
    public InvalidResource(Throwable t) { super(t); }
}
