package com.valdador.pwfl.workflow.activity.internal;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.workflow.activity.ActivityDocument;
import com.valdador.pwfl.workflow.activity.ActivityDocumentDao;

import org.springframework.stereotype.Repository;

/**
 * {@link ActivityDocumentDao} over the current Hibernate session.
 */
@Repository
public class ActivityDocumentDaoImpl extends HibernateEditableDao<ActivityDocument, Long> implements ActivityDocumentDao {
}
