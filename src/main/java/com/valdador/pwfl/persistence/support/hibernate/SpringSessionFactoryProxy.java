package com.valdador.pwfl.persistence.support.hibernate;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.hibernate.SessionFactory;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.springframework.orm.hibernate4.SessionHolder;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Handler of the session factory proxy that the Spring context sees. Spring's transaction
 * manager binds the transaction's session under the proxy (the bean), so the current session is
 * looked up under the proxy first; every other call goes to the real factory.
 */
public class SpringSessionFactoryProxy implements InvocationHandler {

	private final SessionFactory target;
	private SessionFactoryImplementor proxy;

	public SpringSessionFactoryProxy(SessionFactory target) {
		this.target = target;
	}

	/** Gives the handler the proxy it serves. */
	public void init(SessionFactoryImplementor proxy) {
		this.proxy = proxy;
	}

	@Override
	public Object invoke(Object self, Method method, Object[] args) throws Throwable {
		String name = method.getName();
		if ("equals".equals(name) && method.getParameterTypes().length == 1) {
			return self == args[0];
		}
		if ("hashCode".equals(name) && method.getParameterTypes().length == 0) {
			return System.identityHashCode(self);
		}
		if ("getCurrentSession".equals(name) && method.getParameterTypes().length == 0 && proxy != null) {
			Object holder = TransactionSynchronizationManager.getResource(proxy);
			if (holder instanceof SessionHolder) {
				return ((SessionHolder) holder).getSession();
			}
		}
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getTargetException();
		}
	}
}
