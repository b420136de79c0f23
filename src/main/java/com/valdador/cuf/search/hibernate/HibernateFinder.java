package com.valdador.cuf.search.hibernate;

import com.valdador.pwfl.search.CountedResult;

import java.util.List;

/**
 * HibernateFinder is an interface which use {@link HibernateQueryDefinition}
 * to query entities.
 *
 */
public interface HibernateFinder {

    /**
     * Returns one page of matching entities, limited by the definition's start and limit, with no
     * total count.
     */
    public <T> List<T> find(HibernateQueryDefinition filterDefinition);

    /**
     * Finds entities using given definition.
     *
     * @param filterDefinition definition of finder required for searching the
     * entities
     * @return {@link CountedResult} of entities matching the filters together with their total count
     */
    public <T> CountedResult<T> findCounted(HibernateQueryDefinition filterDefinition);

}
