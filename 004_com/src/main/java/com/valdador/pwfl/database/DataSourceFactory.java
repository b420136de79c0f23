package com.valdador.pwfl.database;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the program's data source. {@link #bindDataSource} also binds it in JNDI under
 * {@value #JNDI_NAME}, where the older code (DBUtils, the upgrader) looks it up; where the
 * container offers no writable JNDI the data source is still kept here.
 */
public class DataSourceFactory {

    private static final Logger log = LoggerFactory.getLogger(DataSourceFactory.class);

    public static final String JNDI_NAME = "java:comp/env/PlusWorkflowResource";

    private static volatile DataSource dataSource;

    public static void bindDataSource(DataSource ds) {
        dataSource = ds;
        try {
            InitialContext ctx = new InitialContext();
            try {
                if (ctx.lookup(JNDI_NAME) == ds) {
                    return;
                }
            } catch (NamingException notBound) {
                // bound below
            }
            bind(ctx, JNDI_NAME, ds);
        } catch (NamingException | RuntimeException e) {
            log.warn("Could not bind the data source in JNDI as [{}]: {}", JNDI_NAME, e.toString());
        }
    }

    private static void bind(InitialContext ctx, String name, Object value) throws NamingException {
        // create the missing sub-contexts of java:comp/env
        String[] parts = name.split("/");
        Context current = ctx;
        String path = "";
        for (int i = 0; i < parts.length - 1; i++) {
            path = path.isEmpty() ? parts[i] : path + "/" + parts[i];
            try {
                current.createSubcontext(path);
            } catch (NameAlreadyBoundException e) {
                // exists
            } catch (NamingException e) {
                // some providers give the java:comp root ready-made
            }
        }
        try {
            ctx.bind(name, value);
        } catch (NameAlreadyBoundException e) {
            ctx.rebind(name, value);
        }
    }

    public static DataSource getDataSource() {
        if (dataSource == null) {
            throw new IllegalStateException("The data source is not set up yet");
        }
        return dataSource;
    }
}
