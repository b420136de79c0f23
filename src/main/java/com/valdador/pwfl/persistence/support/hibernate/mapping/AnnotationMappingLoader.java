/*
 * Registers one annotated entity class with a Hibernate configuration.
 */
package com.valdador.pwfl.persistence.support.hibernate.mapping;

import org.hibernate.cfg.Configuration;

/**
 * Maps an entity through its JPA annotations.
 */
public class AnnotationMappingLoader implements MappingLoader {

	private final Class<?> entityClass;

	public AnnotationMappingLoader(Class<?> entityClass) {
		this.entityClass = entityClass;
	}

	@Override
	public void addMapping(Configuration configuration) {
		// Only the class is handed over, and Hibernate reads its annotations itself.
		configuration.addAnnotatedClass(entityClass);
	}
}
