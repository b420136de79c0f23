// Stand-in for the Shark workflow engine's PackageInvalid (the engine is served by no registry).
package org.enhydra.shark.api.client.wfservice;

/** Stand-in for the Shark workflow engine's PackageInvalid. */
public class PackageInvalid extends org.enhydra.shark.api.RootException {
    public PackageInvalid() { super(); }
    public PackageInvalid(String msg) { super(msg); }
    public PackageInvalid(String msg, Throwable t) { super(msg, t); }
    public PackageInvalid(Throwable t) { super(t); }
}
