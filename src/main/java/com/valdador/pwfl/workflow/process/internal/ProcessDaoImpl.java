package com.valdador.pwfl.workflow.process.internal;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.workflow.process.Process;
import com.valdador.pwfl.workflow.process.ProcessDao;
import com.valdador.pwfl.workflow.process.ProcessEntity;

import org.springframework.stereotype.Repository;

/**
 * {@link ProcessDao} over the current Hibernate session: processes are the rows of
 * {@link ProcessEntity}.
 */
@Repository
public class ProcessDaoImpl extends HibernateEditableDao<Process, Long> implements ProcessDao {

	@SuppressWarnings("unchecked")
	public ProcessDaoImpl() {
		super((Class<Process>) (Class<?>) ProcessEntity.class);
	}
}
