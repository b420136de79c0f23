/*
 * Builds every query as a Hibernate Criteria on the session that HibernateUtil.getSession()
 * returns at the time of the call, so each method works in whatever session the caller's
 * transaction holds. createCriteria turns each join path into a join fetch and page applies an
 * optional first row and page size; the lookups share these two helpers. Writes go straight to the
 * session's save, update, saveOrUpdate and delete.
 */
package com.valdador.pwfl.support;

import com.talrarex.database.hibernate.HibernateUtil;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * {@link EditableDao} over the current Hibernate session (the Spring-managed session of the
 * running transaction). The entity class is the first type argument that a subclass binds, or
 * the class given to the constructor.
 */
public abstract class HibernateEditableDao<T, PK extends Serializable> implements EditableDao<T, PK> {

	protected final Class<T> type;

	@SuppressWarnings("unchecked")
	protected HibernateEditableDao() {
		// Walks up from the runtime class to the first parameterized superclass: for a class
		// FooDao extends HibernateEditableDao<Foo, Long>, argument 0 is Foo.
		Type superType = getClass().getGenericSuperclass();
		while (!(superType instanceof ParameterizedType)) {
			superType = ((Class<?>) superType).getGenericSuperclass();
		}
		this.type = (Class<T>) ((ParameterizedType) superType).getActualTypeArguments()[0];
	}

	protected HibernateEditableDao(Class<T> type) {
		this.type = type;
	}

	protected Session getSession() {
		return HibernateUtil.getSession();
	}

	protected Criteria createCriteria(String... joins) {
		Criteria criteria = getSession().createCriteria(type);
		// A null joins array adds no fetches, the same as an empty one.
		if (joins != null) {
			for (String join : joins) {
				criteria.setFetchMode(join, FetchMode.JOIN);
			}
		}
		return criteria;
	}

	@Override
	@SuppressWarnings("unchecked")
	public T get(PK id) {
		return (T) getSession().get(type, id);
	}

	@Override
	@SuppressWarnings("unchecked")
	public T get(PK id, String... joins) {
		// Without joins the plain session.get is used; with them a criteria query by id fetches
		// the named associations in the same select.
		if (joins == null || joins.length == 0) {
			return get(id);
		}
		return (T) createCriteria(joins).add(Restrictions.idEq(id)).uniqueResult();
	}

	@Override
	public List<T> getAll(String... joins) {
		return getAll(null, null, joins);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<T> getAll(Integer start, Integer limit, String... joins) {
		Criteria criteria = createCriteria(joins);
		// With join fetches, a page over the joined rows would count a root entity once per
		// fetched collection element, so the page is taken over ids alone and the entities are
		// then loaded by id. Example: start 20 and limit 10 select at most 10 ids from row 20, and
		// the second query fetches those entities with their joins, unpaged.
		if (joins != null && joins.length > 0 && (start != null || limit != null)) {
			Criteria idCriteria = getSession().createCriteria(type).setProjection(Projections.id());
			page(idCriteria, start, limit);
			List<Serializable> ids = idCriteria.list();
			// Returns before an IN restriction with no values is built.
			if (ids.isEmpty()) {
				return new ArrayList<T>();
			}
			String idProperty = getSession().getSessionFactory().getClassMetadata(type).getIdentifierPropertyName();
			criteria.add(Restrictions.in(idProperty, ids));
		} else {
			page(criteria, start, limit);
		}
		// Collapses the repeated root rows that a joined collection yields into one entity each.
		criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
		return criteria.list();
	}

	@Override
	public List<T> findByCriteria(DetachedCriteria dc) {
		return findByCriteria(dc, null, null);
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<T> findByCriteria(DetachedCriteria dc, Integer firstResult, Integer maxResult) {
		Criteria criteria = dc.getExecutableCriteria(getSession());
		page(criteria, firstResult, maxResult);
		return criteria.list();
	}

	@Override
	@SuppressWarnings("unchecked")
	public T findOne(DetachedCriteria dc) {
		return (T) dc.getExecutableCriteria(getSession()).uniqueResult();
	}

	@Override
	@SuppressWarnings("unchecked")
	public T findOneByProperty(String property, Object value, String... joins) {
		return (T) createCriteria(joins).add(Restrictions.eq(property, value)).uniqueResult();
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<T> findByProperty(String property, Object value, Integer start, Integer limit, String... joins) {
		Criteria criteria = createCriteria(joins).add(Restrictions.eq(property, value));
		page(criteria, start, limit);
		return criteria.list();
	}

	@Override
	public T getByField(String field, Object value, String... joins) {
		// not paged: a page of one row would cut a joined collection to its first element
		List<T> found = findByProperty(field, value, null, null, joins);
		return found.isEmpty() ? null : found.get(0);
	}

	@Override
	public long countByCriteria(DetachedCriteria dc) {
		// Sets the projection on the caller's criteria, so the same DetachedCriteria afterwards
		// counts rows instead of listing entities.
		dc.setProjection(Projections.rowCount());
		Number count = (Number) dc.getExecutableCriteria(getSession()).uniqueResult();
		return count == null ? 0 : count.longValue();
	}

	@Override
	public long countAll() {
		Number count = (Number) getSession().createCriteria(type).setProjection(Projections.rowCount()).uniqueResult();
		return count == null ? 0 : count.longValue();
	}

	@Override
	@SuppressWarnings("unchecked")
	public PK save(T entity) {
		// The cast holds when PK matches the type of the entity's mapped identifier, which
		// session.save returns.
		return (PK) getSession().save(entity);
	}

	@Override
	public void update(T entity) {
		getSession().update(entity);
	}

	@Override
	public void saveOrUpdate(T entity) {
		getSession().saveOrUpdate(entity);
	}

	@Override
	public void delete(T entity) {
		getSession().delete(entity);
	}

	private static void page(Criteria criteria, Integer start, Integer limit) {
		// A null start or limit leaves that bound off, so page(c, null, null) changes nothing.
		if (start != null) {
			criteria.setFirstResult(start);
		}
		if (limit != null) {
			criteria.setMaxResults(limit);
		}
	}
}
