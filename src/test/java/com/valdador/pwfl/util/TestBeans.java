package com.valdador.pwfl.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.StaticApplicationContext;

/**
 * Puts beans into the program's static {@link SpringContext} for a test, and puts back the context it
 * held before on {@link #close()}.
 */
public final class TestBeans implements AutoCloseable {

    private final StaticApplicationContext context = new StaticApplicationContext();
    private final ApplicationContext previous = SpringContext.getInstance();

    private TestBeans() {
    }

    /** Installs a context holding the given beans, passed as name, bean, name, bean, ... */
    public static TestBeans install(Object... namesAndBeans) {
        TestBeans beans = new TestBeans();
        for (int i = 0; i < namesAndBeans.length; i += 2) {
            beans.context.getBeanFactory().registerSingleton((String) namesAndBeans[i], namesAndBeans[i + 1]);
        }
        beans.context.refresh();
        new SpringContext().setApplicationContext(beans.context);
        return beans;
    }

    @Override
    public void close() {
        new SpringContext().setApplicationContext(previous);
        context.close();
    }
}
