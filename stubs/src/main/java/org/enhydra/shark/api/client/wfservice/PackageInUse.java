// Stand-in for the Shark workflow engine's PackageInUse (the engine is served by no registry).
package org.enhydra.shark.api.client.wfservice;

/** Stand-in for the Shark workflow engine's PackageInUse. */
public class PackageInUse extends org.enhydra.shark.api.RootException {
    public PackageInUse() { super(); }
    public PackageInUse(String msg) { super(msg); }
    public PackageInUse(String msg, Throwable t) { super(msg, t); }
    public PackageInUse(Throwable t) { super(t); }
}
