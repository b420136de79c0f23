package com.valdador.pwfl.support;

import java.io.Serializable;

/**
 * Lookups and changes of the entities of one class.
 */
public interface EditableService<T, PK extends Serializable> extends BaseFinder<T, PK> {

	/** Stores a new entity. */
	void save(T entity);

	void update(T entity);

	void delete(T entity);
}
