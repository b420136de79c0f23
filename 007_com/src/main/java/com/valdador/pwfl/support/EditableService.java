package com.valdador.pwfl.support;

import java.io.Serializable;

/**
 * Lookups and changes of the entities of one class.
 */
public interface EditableService<T, PK extends Serializable> extends BaseFinder<T, PK> {

	/** Stores a new entity and returns its generated id. */
	PK save(T entity);

	void update(T entity);

	void saveOrUpdate(T entity);

	void delete(T entity);
}
