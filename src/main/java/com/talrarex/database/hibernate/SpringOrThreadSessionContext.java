package com.talrarex.database.hibernate;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.hibernate.FlushMode;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.context.internal.ThreadLocalSessionContext;
import org.hibernate.context.spi.CurrentSessionContext;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.springframework.orm.hibernate4.SessionHolder;
import org.springframework.orm.hibernate4.SpringSessionContext;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.util.ClassUtils;

/**
 * The current session of {@link HibernateUtil#getSession()}: inside a Spring transaction the
 * session of that transaction, where the DAOs that begin and commit their own Hibernate
 * transactions join Spring's (their commit flushes, their rollback marks it rollback-only);
 * elsewhere (start-up, timers) a session bound to the thread until its transaction ends.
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
			Session session = springContext.currentSession();
			return (Session) Proxy.newProxyInstance(session.getClass().getClassLoader(), ClassUtils.getAllInterfaces(session),
					(proxy, method, args) -> {
						SessionHolder holder = (SessionHolder) TransactionSynchronizationManager.getResource(sessionFactory);
						Transaction running = holder == null ? null : holder.getTransaction();
						boolean transactionCall = method.getName().equals("beginTransaction") || method.getName().equals("getTransaction");
						return transactionCall && running != null && running.isActive()
								? joined(holder, running, session) : invoke(session, method, args);
					});
		}
		return threadContext.currentSession();
	}

	/** Spring's running transaction as the older code's own: begin does nothing, commit flushes, rollback marks it. */
	private static Transaction joined(SessionHolder holder, Transaction running, Session session) {
		return (Transaction) Proxy.newProxyInstance(Transaction.class.getClassLoader(), new Class<?>[] { Transaction.class },
				(proxy, method, args) -> {
					if (method.getName().equals("commit") && !FlushMode.isManualFlushMode(session.getFlushMode())) {
						session.flush();
					} else if (method.getName().equals("rollback")) {
						holder.setRollbackOnly();
					} else if (!method.getName().equals("begin") && !method.getName().equals("commit")) {
						return invoke(running, method, args);
					}
					return null;
				});
	}

	private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getTargetException();
		}
	}
}
