package com.talrarex.util.extension.procesfaktur;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.spi.InitialContextFactory;
import javax.sql.DataSource;

import org.springframework.mock.jndi.SimpleNamingContextBuilder;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The outside IFS database of the invoice process for a test: the datasource that ClientUtils opens as
 * java:/comp/env/IFSResource. Hibernate parses the JNDI name, which Spring's mock naming context cannot, so while
 * bound the (one per JVM) mock builder hands out the context of {@link Factory} instead.
 */
public final class IfsDatabase {

    private static DataSource ifs;
    private static SimpleNamingContextBuilder naming;

    private IfsDatabase() {
    }

    public static void bind(DataSource ds) throws Exception {
        ifs = ds;
        naming = SimpleNamingContextBuilder.emptyActivatedContextBuilder();
        ReflectionTestUtils.setField(SimpleNamingContextBuilder.class, "activated", null);
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Factory.class.getName());
    }

    public static void unbind() {
        System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
        ReflectionTestUtils.setField(SimpleNamingContextBuilder.class, "activated", naming);
        ifs = null;
    }

    /** A naming context that knows the IFS datasource and parses names as composite names. */
    public static class Factory implements InitialContextFactory {
        @Override
        public Context getInitialContext(Hashtable<?, ?> environment) {
            return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] { Context.class }, (p, m, args) -> {
                switch (m.getName()) {
                case "getNameParser":
                    return (NameParser) CompositeName::new;
                case "lookup":
                    if (ifs != null && "java:/comp/env/IFSResource".equals(args[0].toString())) {
                        return ifs;
                    }
                    throw new NameNotFoundException(args[0].toString());
                case "getEnvironment":
                    return new Hashtable<Object, Object>();
                default:
                    return null;
                }
            });
        }
    }
}
