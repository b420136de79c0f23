/*
 * Holds a fixed registry, filled once during class initialization, from fully qualified entity
 * class names to mapping loaders. Two entries load XML mapping files from the classpath and three
 * use annotated classes. Lookups return the registered loader, or null for a name that is not in
 * the map. The map is never changed after initialization and is shared by every caller.
 */
package com.valdador.pwfl.persistence.support.hibernate;

import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.persistence.support.hibernate.mapping.AnnotationMappingLoader;
import com.valdador.pwfl.persistence.support.hibernate.mapping.DynamicXmlMappingLoader;
import com.valdador.pwfl.persistence.support.hibernate.mapping.MappingLoader;

import java.util.HashMap;
import java.util.Map;

import org.springframework.core.io.ClassPathResource;
import org.springframework.util.Assert;

public abstract class StaticHibernateMappingLoaderLocator {
    
    private static final Map<String,MappingLoader> mappings;
    
    static {
        mappings = new HashMap<String,MappingLoader>();

        // The hbm.xml files are resolved through this class's own loader, so they must be visible
        // to it.
        ClassLoader classLoader = StaticHibernateMappingLoaderLocator.class.getClassLoader(); 
        mappings.put("com.valdador.pwfl.administration.user.User", 
                new DynamicXmlMappingLoader(new ClassPathResource("/hibernate/User.hbm.xml", classLoader)));
        mappings.put("com.valdador.pwfl.administration.user.UserGroup", 
                new DynamicXmlMappingLoader(new ClassPathResource("/hibernate/UserGroup.hbm.xml", classLoader)));

        // Annotated entities are referenced by class literal, so these classes must be on this
        // class's classpath.
        mappings.put("com.valdador.pwfl.administration.structure.Position", new AnnotationMappingLoader(Position.class));
        mappings.put("com.valdador.pwfl.administration.structure.OrganizationalUnit", new AnnotationMappingLoader(OrganizationalUnit.class));
        mappings.put("com.valdador.pwfl.administration.structure.Role", new AnnotationMappingLoader(Role.class));
    };
    
    /**
     * Assert.hasText rejects null, empty or blank names with IllegalArgumentException before the
     * lookup. Matching is exact, so a simple name such as "Role" returns null.
     */
    public static MappingLoader getMappingLoader(String entityName) {
        Assert.hasText(entityName, "Entity name must not be empty");
        return mappings.get(entityName);
    }
}
