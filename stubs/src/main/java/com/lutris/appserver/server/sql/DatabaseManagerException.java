// Stand-in for the Shark workflow engine's DatabaseManagerException (the engine is served by no registry).
package com.lutris.appserver.server.sql;

/** Stand-in for the Shark workflow engine's DatabaseManagerException. */
public class DatabaseManagerException extends Exception {
    public DatabaseManagerException() { super(); }
    public DatabaseManagerException(String msg) { super(msg); }
    public DatabaseManagerException(String msg, Throwable t) { super(msg, t); }
    public DatabaseManagerException(Throwable t) { super(t); }
}
