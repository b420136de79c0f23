package com.valdador.pwfl.workflow.activity.internal;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.workflow.activity.ActivityRedirection;
import com.valdador.pwfl.workflow.activity.ActivityRedirectionDao;

import org.springframework.stereotype.Repository;

/**
 * {@link ActivityRedirectionDao} over the current Hibernate session.
 */
@Repository
public class ActivityRedirectionDaoImpl extends HibernateEditableDao<ActivityRedirection, Long> implements ActivityRedirectionDao {
}
