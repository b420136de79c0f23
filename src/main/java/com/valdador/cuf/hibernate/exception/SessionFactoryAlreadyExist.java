/*
 * Unchecked exception whose message says a session factory with the given name already exists.
 */
package com.valdador.cuf.hibernate.exception;

public class SessionFactoryAlreadyExist extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SessionFactoryAlreadyExist(String sessionFactoryName) {
        super("SessionFactory o nazwie: " + sessionFactoryName + " już istnieje");
    }

}
