/*
 * Before Spring builds the session factory, adds a mapping for each configured entity name. It
 * looks up the loader for that name in StaticHibernateMappingLoaderLocator and applies it to the
 * builder.
 */
package com.valdador.pwfl.persistence.support.hibernate;

import com.valdador.pwfl.persistence.support.hibernate.mapping.MappingLoader;

import org.hibernate.SessionFactory;
import org.springframework.orm.hibernate4.LocalSessionFactoryBean;
import org.springframework.orm.hibernate4.LocalSessionFactoryBuilder;

public class MappingImportingSessionFactoryBean extends LocalSessionFactoryBean {
    
    private String[] importedMappings;
    
    public String[] getImportedMappings() {
        return importedMappings;
    }
    
    public void setImportedMappings(String[] importedMappings) {
        this.importedMappings = importedMappings;
    }

    @Override
    protected SessionFactory buildSessionFactory(LocalSessionFactoryBuilder sfb) {
        // When no names are configured, the bean builds exactly like its parent.
        if (this.importedMappings != null) {
            for (String mapping : importedMappings) {            
                // A name not registered in the locator yields null here, and the failure that
                // follows is reported below with the entity name.
                MappingLoader loader = StaticHibernateMappingLoaderLocator.getMappingLoader(mapping);
                try {                      
                    loader.addMapping(sfb);
                } catch (Exception e) {
                    throw new RuntimeException("Could not load mapping for entity [" + mapping + "]", e);
                }
            }
        }
        // Mappings are added before the parent builds, so they are part of the resulting factory.
        return super.buildSessionFactory(sfb);
    }
}
