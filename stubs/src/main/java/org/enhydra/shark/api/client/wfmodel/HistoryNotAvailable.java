// Stand-in for the Shark workflow engine's HistoryNotAvailable (the engine is served by no registry).
package org.enhydra.shark.api.client.wfmodel;

/** Stand-in for the Shark workflow engine's HistoryNotAvailable. */
public class HistoryNotAvailable extends org.enhydra.shark.api.RootException {
    public HistoryNotAvailable() { super(); }
    public HistoryNotAvailable(String msg) { super(msg); }
    public HistoryNotAvailable(String msg, Throwable t) { super(msg, t); }
    public HistoryNotAvailable(Throwable t) { super(t); }
}
