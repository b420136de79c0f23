package com.valdador.pwfl.support;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Sorter;

import java.io.Serializable;
import java.util.List;

import org.hibernate.criterion.DetachedCriteria;

/**
 * Read-only lookups of the entities of one class; see {@code com.valdador.pwfl.util.BaseFinderImpl}.
 */
public interface BaseFinder<T, PK extends Serializable> {

	List<T> findByCriteria(DetachedCriteria dc, Integer firstResult, Integer maxResult);

	List<T> findByCriteria(DetachedCriteria dc);

	T findOneByProperty(String property, Object value, String... joins);

	List<T> findByProperty(String property, Object value, Integer start, Integer limit, String... joins);

	T findOne(DetachedCriteria dc);

	T get(PK id);

	T get(PK id, String... joins);

	List<T> getAll(String... joins);

	List<T> getAll(Integer start, Integer limit, String... joins);

	long count(DetachedCriteria dc);

	long countAll();

	/** One page of the matches with the number of all matches. */
	CountedResult<T> getCountedResult(DetachedCriteria dc, Sorter sorter, Integer start, Integer limit);
}
