package com.valdador.pwfl.support;

import java.io.Serializable;
import java.util.List;

import org.hibernate.criterion.DetachedCriteria;

/**
 * Read access to the entities of one class. {@code joins} name associations (dotted paths
 * allowed) that are fetched together with the entity.
 */
public interface BaseDao<T, PK extends Serializable> {

	T get(PK id);

	T get(PK id, String... joins);

	List<T> getAll(String... joins);

	/** One page of all entities: {@code start} is the first row, {@code limit} the page size. */
	List<T> getAll(Integer start, Integer limit, String... joins);

	List<T> findByCriteria(DetachedCriteria dc);

	/** A null first row or page size means no bound. */
	List<T> findByCriteria(DetachedCriteria dc, Integer firstResult, Integer maxResult);

	/** The single match of the criteria, or null when none matches. */
	T findOne(DetachedCriteria dc);

	/** The entity whose property equals the value, or null. */
	T findOneByProperty(String property, Object value, String... joins);

	List<T> findByProperty(String property, Object value, Integer start, Integer limit, String... joins);

	/** The first entity whose field equals the value, or null. */
	T getByField(String field, Object value, String... joins);

	long countByCriteria(DetachedCriteria dc);

	long countAll();
}
