package com.talrarex.database.hibernate;

import org.hibernate.Session;
import org.hibernate.context.internal.ThreadLocalSessionContext;
import org.hibernate.context.spi.CurrentSessionContext;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.springframework.orm.hibernate4.SpringSessionContext;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * The current session of {@link HibernateUtil#getSession()}: inside a Spring transaction the
 * session of that transaction; elsewhere (start-up, timers, the DAOs that begin and commit their
 * own Hibernate transactions) a session bound to the thread until its transaction ends.
 */
public class SpringOrThreadSessionContext implements CurrentSessionContext {

	private static final long serialVersionUID = 1L;

	private final SessionFactoryImplementor sessionFactory;
	private final SpringSessionContext springContext;
	private final ThreadLocalSessionContext threadContext;

	public SpringOrThreadSessionContext(SessionFactoryImplementor sessionFactory) {
		this.sessionFactory = sessionFactory;
		this.springContext = new SpringSessionContext(sessionFactory);
		this.threadContext = new ThreadLocalSessionContext(sessionFactory);
	}

	@Override
	public Session currentSession() {
		if (TransactionSynchronizationManager.getResource(sessionFactory) != null
				|| TransactionSynchronizationManager.isSynchronizationActive()) {
			return springContext.currentSession();
		}
		return threadContext.currentSession();
	}
}
