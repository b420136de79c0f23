/*
 * Contract for one part of a Hibernate query that turns itself into a Criterion. For JSON, a
 * custom resolver picks the concrete class from the "group" property, falling back to
 * SimpleHibernateFilter.
 */
package com.valdador.cuf.search.hibernate;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonTypeIdResolver;
import com.valdador.cuf.json.FilterTypeIdResolver;

import org.hibernate.criterion.Criterion;

@JsonTypeInfo(defaultImpl = SimpleHibernateFilter.class, use = JsonTypeInfo.Id.CUSTOM, include = JsonTypeInfo.As.PROPERTY, property = "group")
@JsonTypeIdResolver(FilterTypeIdResolver.class)
public interface HibernateFilter {

    public Criterion buildCriterion();
}
