package com.valdador.pwfl.workflow.process.internal;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.workflow.process.ProcessData;
import com.valdador.pwfl.workflow.process.ProcessDataDao;

import org.springframework.stereotype.Repository;

/**
 * {@link ProcessDataDao} over the current Hibernate session.
 */
@Repository
public class ProcessDataDaoImpl extends HibernateEditableDao<ProcessData, Long> implements ProcessDataDao {
}
