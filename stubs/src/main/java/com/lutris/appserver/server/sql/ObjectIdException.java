// Stand-in for the Shark workflow engine's ObjectIdException (the engine is served by no registry).
package com.lutris.appserver.server.sql;

/** Stand-in for the Shark workflow engine's ObjectIdException. */
public class ObjectIdException extends Exception {
    public ObjectIdException() { super(); }
    public ObjectIdException(String msg) { super(msg); }
    public ObjectIdException(String msg, Throwable t) { super(msg, t); }
    public ObjectIdException(Throwable t) { super(t); }
}
