/*
 * Unchecked exception whose message says no session factory with the given name was found.
 */
package com.valdador.cuf.hibernate.exception;

public class SessionFactoryNotFound extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SessionFactoryNotFound(String sessionFactoryName) {
        super("Nie znalaziono SessionFactory o nazwie: " + sessionFactoryName);
    }

}
