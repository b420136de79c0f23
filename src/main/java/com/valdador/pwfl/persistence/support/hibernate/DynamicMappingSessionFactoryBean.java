/*
 * Builds a Hibernate session factory through Spring's LocalSessionFactoryBean in three steps. It
 * first adds XML mappings from every resource matching the configured pattern, then hands the real
 * factory to HibernateUtil. Finally it returns a JDK proxy implementing SessionFactoryImplementor,
 * whose invocation handler is a SpringSessionFactoryProxy wrapping that factory. The pattern and
 * id column name must be set before the build runs.
 */
package com.valdador.pwfl.persistence.support.hibernate;

import com.talrarex.database.hibernate.DatabaseVendor;
import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.persistence.support.hibernate.mapping.DynamicXmlMappingLoader;

import java.lang.reflect.Proxy;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.orm.hibernate4.LocalSessionFactoryBean;
import org.springframework.orm.hibernate4.LocalSessionFactoryBuilder;
import org.springframework.util.StringUtils;

public class DynamicMappingSessionFactoryBean extends LocalSessionFactoryBean {

    private String dynamicMappingResourcePattern;
    private String idColumnName;

    /**
     * Expands the configured pattern, which may contain wildcards, into the concrete mapping
     * resources.
     */
    private PathMatchingResourcePatternResolver resourcePatternResolver = new PathMatchingResourcePatternResolver();

    public void setDynamicMappingResourcePattern(String dynamicMappingResourcePattern) {
        this.dynamicMappingResourcePattern = dynamicMappingResourcePattern;
    }

    public void setIdColumnName(String idColumnName) {
        this.idColumnName = idColumnName;
    }

    @Override
    protected SessionFactory buildSessionFactory(LocalSessionFactoryBuilder sfb) {
        // A null, empty or whitespace-only pattern skips the dynamic mapping step entirely.
        if (StringUtils.hasText(this.dynamicMappingResourcePattern)) {
            processDynamicMappingFiles(this.dynamicMappingResourcePattern, sfb);
        }
        SessionFactory sessionFactory = sfb.buildSessionFactory();
        // HibernateUtil is given the unwrapped factory, while Spring and its callers receive only
        // the proxy.
        initHibernateUtil(sessionFactory, sfb);
        return proxy(sessionFactory);
    }

    /**
     * Creates one loader per matched resource, each given idColumnName, which stays null if never
     * set. A pattern that matches nothing adds no mappings. Any failure, including one from
     * resolving the pattern, aborts the build as a RuntimeException naming the pattern.
     */
    private void processDynamicMappingFiles(String pattern, Configuration configuration) {
        try {
            Resource[] mappings = resourcePatternResolver.getResources(pattern);
            for (Resource mapping : mappings) {
                DynamicXmlMappingLoader loader = new DynamicXmlMappingLoader(mapping, idColumnName);
                loader.addMapping(configuration);
            }
        } catch (Exception e) {
            throw new RuntimeException("Could not load dynamic mappings with pattern [" + pattern + "]", e);
        }
    }

    private void initHibernateUtil(SessionFactory sessionFactory,
            LocalSessionFactoryBuilder sfb) {
        // The dialect is resolved from the builder's properties, such as hibernate.dialect.
        Dialect dialect = Dialect.getDialect(sfb.getProperties());
        DatabaseVendor vendor = DatabaseVendor.getInstance(dialect);
        HibernateUtil.init(sessionFactory, dialect, vendor, sfb);
    }

    private SessionFactory proxy(SessionFactory sessionFactory) {
        Class<?>[] interfaces = new Class[]{SessionFactoryImplementor.class};
        SpringSessionFactoryProxy proxy = new SpringSessionFactoryProxy(sessionFactory);
        SessionFactoryImplementor sessionFactoryProxy;
        sessionFactoryProxy = (SessionFactoryImplementor) Proxy.newProxyInstance(getClass()
                .getClassLoader(), interfaces, proxy);
        // The handler is given the proxy only after it exists, so the proxy must be created before
        // init is called.
        proxy.init(sessionFactoryProxy);
        return sessionFactoryProxy;
    }

}
