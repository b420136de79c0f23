// Stand-in for the Shark workflow engine's PackageHasActiveProcesses (the engine is served by no registry).
package org.enhydra.shark.api.client.wfservice;

/** Stand-in for the Shark workflow engine's PackageHasActiveProcesses. */
public class PackageHasActiveProcesses extends org.enhydra.shark.api.RootException {
    public PackageHasActiveProcesses() { super(); }
    public PackageHasActiveProcesses(String msg) { super(msg); }
    public PackageHasActiveProcesses(String msg, Throwable t) { super(msg, t); }
    public PackageHasActiveProcesses(Throwable t) { super(t); }
}
