package com.valdador.pwfl.support;

import com.valdador.pwfl.util.BaseFinderImpl;

import java.io.Serializable;

import org.springframework.transaction.annotation.Transactional;

/**
 * {@link CustomService} over a {@link HibernateEditableDao} made for the given entity class.
 * {@code ServiceFactory.getCustomService} passes it through the Spring context so that its
 * transactional methods run in a transaction.
 */
public class CustomServiceImpl<T, PK extends Serializable> extends BaseFinderImpl<T, PK, HibernateEditableDao<T, PK>>
		implements CustomService<T, PK> {

	public CustomServiceImpl(Class<T> entityClass) {
		this.type = entityClass;
		this.dao = new HibernateEditableDao<T, PK>(entityClass) {
		};
	}

	@Override
	@Transactional(readOnly = true)
	public T getByField(String field, Object value, String... joins) {
		return dao.getByField(field, value, joins);
	}

	@Override
	@Transactional
	public void save(T entity) {
		dao.save(entity);
	}

	@Override
	@Transactional
	public void update(T entity) {
		dao.update(entity);
	}

	@Override
	@Transactional
	public void delete(T entity) {
		dao.delete(entity);
	}
}
