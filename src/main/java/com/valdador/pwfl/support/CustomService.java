package com.valdador.pwfl.support;

import java.io.Serializable;

/**
 * An {@link EditableService} for an entity class that has no service of its own, handed out by
 * {@code ServiceFactory.getCustomService(entityClass, idClass)}.
 */
public interface CustomService<T, PK extends Serializable> extends EditableService<T, PK> {

	/** The first entity whose field equals the value, or null. */
	T getByField(String field, Object value, String... joins);
}
