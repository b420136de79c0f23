package org.enhydra.shark.api.client.wfservice;

/** Stand-in for the Shark workflow engine's PackageInvalid. */
public class PackageInvalid extends org.enhydra.shark.api.RootException {
    public PackageInvalid() { super(); }
    public PackageInvalid(String msg) { super(msg); }
    public PackageInvalid(String msg, Throwable t) { super(msg, t); }
    public PackageInvalid(Throwable t) { super(t); }
}
