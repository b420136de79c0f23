/*
 * Read-only lookups for one entity type, each passed to the DAO in the dao field inside a
 * read-only Spring transaction, plus a helper that returns one sorted page of results together
 * with the total row count. Subclasses must set dao, and the constructor reads the entity class
 * from the subclass's generic declaration. getCountedResult uses a single DetachedCriteria twice:
 * first for count, then, with the projection cleared and ordering added, to fetch the page.
 */
package com.valdador.pwfl.util;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.support.BaseDao;
import com.valdador.pwfl.support.BaseFinder;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.transaction.annotation.Transactional;

public abstract class BaseFinderImpl<T, PK extends Serializable, Dao extends BaseDao<T, PK>> implements BaseFinder<T, PK> {

    /**
     * Never assigned in this class, so a subclass must set it before any finder method runs.
     */
    protected Dao dao;
    /**
     * Set by the constructor; it stays null unless the direct superclass declaration names a
     * concrete class as its first type argument.
     */
    protected Class<?> type;

    @SuppressWarnings("unchecked")
    @Transactional(readOnly = true)
    public List<T> findByCriteria(DetachedCriteria dc, Integer firstResult, Integer maxResult) {
        return dao.findByCriteria(dc, firstResult, maxResult);
    }

    @Transactional(readOnly = true)
    public List<T> findByCriteria(DetachedCriteria dc) {
        return dao.findByCriteria(dc);
    }

    @Transactional(readOnly = true)
    public T findOneByProperty(String property, Object value, String... joins) {
        return dao.findOneByProperty(property, value, joins);
    }

    @Transactional(readOnly = true)
    public List<T> findByProperty(String property, Object value, Integer start, Integer limit, String... joins) {
        return dao.findByProperty(property, value, start, limit, joins);
    }

    @Transactional(readOnly = true)
    public T findOne(DetachedCriteria dc) {
        return dao.findOne(dc);

    }

    @Transactional(readOnly = true)
    public T get(PK id) {
        return dao.get(id);
    }

    @Transactional(readOnly = true)
    public List<T> getAll(String... joins) {
        // Null bounds make the overload below take the unpaged DAO call.
        return getAll(null, null, joins);
    }

    @Transactional(readOnly = true)
    public List<T> getAll(Integer start, Integer limit, String... joins) {
        // Paging applies only when both bounds are given; start=20 with a null limit returns every
        // row.
        if (start != null && limit != null)
            return dao.getAll(start, limit, joins);
        return dao.getAll(joins);
    }

    @SuppressWarnings("unchecked")
    @Transactional(readOnly = true)
    public T get(PK id, String... joins) {
        return dao.get(id, joins);
    }

    @SuppressWarnings("unchecked")
    public BaseFinderImpl() {
        // For class UserFinder extends BaseFinderImpl<User, Long, UserDao>, this sets type to
        // User.class; a subclass of UserFinder sees the non-parameterized UserFinder as its
        // superclass, so type stays null.
        if (getClass().getGenericSuperclass() instanceof ParameterizedType p && p.getActualTypeArguments()[0] instanceof Class<?> c) {
            type = c;
        }
    }

    @Transactional(readOnly = true)
    public long count(DetachedCriteria dc) {
        return dao.countByCriteria(dc);
    }

    @Transactional(readOnly = true)
    public long countAll() {
        return dao.countAll();
    }

    protected void addLike(String field, String value, DetachedCriteria dc) {
        // A null or blank value adds no restriction, so optional filters can be passed straight
        // in; the value is used as the pattern unchanged, so callers supply any wildcards.
        if (StringUtils.isNotBlank(value)) {
            dc.add(Restrictions.ilike(field, value));
        }

    }

    public CountedResult<T> getCountedResult(DetachedCriteria dc, Sorter sorter, Integer start, Integer limit) {
        // The total is taken before ordering and paging are added, so it covers every matching
        // row.
        long total = count(dc);

        // Clears any projection left on the shared criteria so the page query returns entities
        // rather than a count.
        dc.setProjection(null);
        // Hibernate removes duplicate root entities produced by joins in memory after the rows are
        // fetched, so a page can hold fewer than limit entities.
        dc.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);

        // A null sorter leaves the order as it is, and any direction other than ASC sorts
        // descending.
        if (sorter != null) {
            if (sorter.getDirection() == SortDirection.ASC) {
                dc.addOrder(Order.asc(sorter.getProperty()));
            } else {
                dc.addOrder(Order.desc(sorter.getProperty()));
            }
        }

        List<T> list = findByCriteria(dc, start, limit);

        CountedResult<T> result = new CountedResult<T>();
        result.setData(list);
        result.setTotal(total);
        return result;
    }
}
