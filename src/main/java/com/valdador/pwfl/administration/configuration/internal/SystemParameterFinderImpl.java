/*
 * Answers the parameter and category queries with Hibernate Criteria on the session from
 * HibernateUtil, each method inside a read-only Spring transaction. Both parameter queries sort by
 * key and keep each parameter once in the result. getAllCategories loads every category by key and
 * then, when the caller asks for the "systemParameters" join, loads each category's parameter
 * collection before returning.
 */
package com.valdador.pwfl.administration.configuration.internal;

import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.administration.configuration.Category;
import com.valdador.pwfl.administration.configuration.SystemParameter;
import com.valdador.pwfl.administration.configuration.SystemParameterFinder;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Hibernate;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * The class-level read-only transaction covers each method, so getAllCategories fills the
 * collections while the transaction is still open.
 */
@Repository
@Transactional(readOnly = true)
public class SystemParameterFinderImpl implements SystemParameterFinder {

	@SuppressWarnings("unchecked")
	@Override
	public List<SystemParameter> getPublicSystemParameters() {
		return HibernateUtil.getSession().createCriteria(SystemParameter.class)
				.add(Restrictions.eq("publicParameter", true)).addOrder(Order.asc("key"))
				.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY).list();
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<SystemParameter> findByCategory(String categoryKey) {
		// The alias joins each parameter to its category so the restriction can test the
		// category's key.
		return HibernateUtil.getSession().createCriteria(SystemParameter.class).createAlias("category", "c")
				.add(Restrictions.eq("c.key", categoryKey)).addOrder(Order.asc("key"))
				.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY).list();
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Category> getAllCategories(String... joins) {
		List<Category> categories = HibernateUtil.getSession().createCriteria(Category.class)
				.addOrder(Order.asc("key")).list();
		// Join names other than "systemParameters" are ignored, and an empty joins array leaves
		// every collection as Hibernate loaded it.
		for (String join : joins) {
			if ("systemParameters".equals(join)) {
				for (Category category : categories) {
					Hibernate.initialize(category.getSystemParameters());
				}
			}
		}
		return categories;
	}
}
