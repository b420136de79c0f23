package com.valdador.pwfl.persistence.support.hibernate.mapping;

import org.hibernate.cfg.Configuration;

/**
 * Adds the Hibernate mapping of one entity to a configuration before its session factory is built.
 */
public interface MappingLoader {

	void addMapping(Configuration configuration) throws Exception;
}
