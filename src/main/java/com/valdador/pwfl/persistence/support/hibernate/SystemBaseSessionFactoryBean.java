/*
 * Builds a session factory that inherits settings from the system-wide Hibernate configuration
 * held by HibernateUtil. Before initialization it copies selected properties that are not set
 * locally. During the build it resolves the system data source and installs it wrapped in a
 * DelegatingDataSource. It relies on HibernateUtil already holding a configuration, which
 * DynamicMappingSessionFactoryBean supplies through HibernateUtil.init.
 */
package com.valdador.pwfl.persistence.support.hibernate;

import com.talrarex.database.hibernate.HibernateUtil;

import java.io.IOException;
import java.util.Properties;

import javax.naming.NamingException;
import javax.sql.DataSource;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.springframework.jdbc.datasource.DelegatingDataSource;
import org.springframework.jndi.JndiAccessor;
import org.springframework.orm.hibernate4.LocalSessionFactoryBuilder;

public class SystemBaseSessionFactoryBean extends MappingImportingSessionFactoryBean {
    
    /**
     * Default keys copied from the system configuration; a value set locally always takes
     * precedence.
     */
    private String[] inheritableProperties = {
            "hibernate.dialect",
            "hibernate.show_sql",
            "hibernate.transaction.factory_class",
            "hibernate.hbm2ddl.auto"
    };
    
    public String[] getInheritableProperties() {
        return inheritableProperties;
    }
    
    public void setInheritableProperties(String[] inheritableProperties) {
        this.inheritableProperties = inheritableProperties;
    }
    
    @Override
    public void afterPropertiesSet() throws IOException {
        Configuration systemConfiguration = HibernateUtil.getConfiguration();
        Properties systemProperties = systemConfiguration.getProperties();       
        Properties currentProperites = getHibernateProperties();
        // For example, if the local properties set hibernate.show_sql but not hibernate.dialect,
        // only the system's dialect is copied, and then only when the system defines it.
        for (String property : this.inheritableProperties) {
            if (!currentProperites.containsKey(property)) {
                String value = systemProperties.getProperty(property);
                // Properties cannot hold null values
                if (value != null) {
                    currentProperites.put(property, value);
                }
            }
        }
        
        // Merging must happen before the parent initializes, because the parent builds from these
        // properties.
        super.afterPropertiesSet();
    }
    
    /**
     * The system property may hold either a DataSource object or a JNDI name string; a missing
     * property stops the build with IllegalStateException.
     */
    protected void configureSystemDataSource(Properties systemProperties) {
        DataSource dataSource = null;
        Object property = systemProperties.get("hibernate.connection.datasource");
        if (property == null) {
            throw new IllegalStateException("Hibernate property [hibernate.connection.datasource] is not configured");
        }
        if (property instanceof DataSource) {
            dataSource = (DataSource) property;
        } else if (property instanceof String) {
            try {
                JndiAccessor jndiAccessor = new JndiAccessor();
                // A failed JNDI lookup is rethrown as IllegalStateException naming the JNDI name.
                dataSource = jndiAccessor.getJndiTemplate().lookup((String) property, DataSource.class);
            } catch (NamingException e) {
                throw new IllegalStateException("Could not find DataSource in JNDI [" + property + "]", e);
            }
        }
        // Written into this bean's configuration before the parent build runs, so the factory
        // picks up the wrapped data source.
        getConfiguration().getProperties().put("hibernate.connection.datasource", new DelegatingDataSource(dataSource));
    }
    
    @Override
    protected SessionFactory buildSessionFactory(LocalSessionFactoryBuilder sfb) {
        // The data source comes from the system configuration, not from this bean's own
        // properties.
        configureSystemDataSource(HibernateUtil.getConfiguration().getProperties());
        return super.buildSessionFactory(sfb);
    }
}
