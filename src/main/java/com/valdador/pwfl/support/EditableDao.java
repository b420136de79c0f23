package com.valdador.pwfl.support;

import java.io.Serializable;

/**
 * Read and write access to the entities of one class.
 */
public interface EditableDao<T, PK extends Serializable> extends BaseDao<T, PK> {

	/** Stores a new entity and returns its generated id. */
	PK save(T entity);

	void update(T entity);

	void saveOrUpdate(T entity);

	void delete(T entity);
}
