package com.valdador.pwfl.workflow.activity.internal;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.workflow.activity.ActivityAssignment;
import com.valdador.pwfl.workflow.activity.ActivityAssignmentDao;

import org.springframework.stereotype.Repository;

/**
 * {@link ActivityAssignmentDao} over the current Hibernate session.
 */
@Repository
public class ActivityAssignmentDaoImpl extends HibernateEditableDao<ActivityAssignment, Long> implements ActivityAssignmentDao {
}
