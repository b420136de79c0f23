package com.valdador.pwfl.workflow.activity.internal;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityDao;
import com.valdador.pwfl.workflow.activity.ActivityEntity;

import org.springframework.stereotype.Repository;

/**
 * {@link ActivityDao} over the current Hibernate session: activities are the rows of
 * {@link ActivityEntity}.
 */
@Repository
public class ActivityDaoImpl extends HibernateEditableDao<Activity, Long> implements ActivityDao {

	@SuppressWarnings("unchecked")
	public ActivityDaoImpl() {
		super((Class<Activity>) (Class<?>) ActivityEntity.class);
	}
}
