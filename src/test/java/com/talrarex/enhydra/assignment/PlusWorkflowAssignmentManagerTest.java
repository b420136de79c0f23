/*
 * Runs getAssignments inside a TransactionTemplate over a one-flag transaction manager, with a
 * proxy standing in for the role and user services that answers null to every call. The expected
 * result is that the default user "admin" gets the activity. TransactionTemplate commits at the
 * end, and AbstractPlatformTransactionManager rolls back and throws instead if the transaction was
 * marked rollback-only, so the test also shows that the assignment left the caller's transaction
 * committable.
 */
package com.talrarex.enhydra.assignment;

import static org.junit.Assert.assertEquals;

import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.util.TestBeans;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;

import org.enhydra.shark.api.internal.assignment.PerformerData;
import org.junit.Test;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionStatus;
import org.springframework.transaction.support.SmartTransactionObject;
import org.springframework.transaction.support.TransactionTemplate;

/** The assignment of a new activity when no resolver finds its performers. */
public class PlusWorkflowAssignmentManagerTest {

	/** One transaction at a time, which a participant can mark rollback-only. */
	static class OneTransactionManager extends AbstractPlatformTransactionManager {
		/**
		 * isExistingTransaction returns this flag, so a transaction started inside an open one
		 * joins it.
		 */
		boolean active;
		/**
		 * Spring reads this flag through isRollbackOnly at commit time; a participant's rollback
		 * sets it.
		 */
		boolean rollbackOnly;

		/**
		 * Each transaction object is new, but all of them read the manager's single flag.
		 */
		protected Object doGetTransaction() {
			return new SmartTransactionObject() {
				public boolean isRollbackOnly() {
					return rollbackOnly;
				}

				public void flush() {
				}
			};
		}

		protected boolean isExistingTransaction(Object transaction) {
			return active;
		}

		protected void doBegin(Object transaction, TransactionDefinition definition) {
			active = true;
			// Cleared at each begin, so a mark from an earlier transaction does not carry over.
			rollbackOnly = false;
		}

		protected void doCommit(DefaultTransactionStatus status) {
			active = false;
		}

		protected void doRollback(DefaultTransactionStatus status) {
			active = false;
		}

		protected void doSetRollbackOnly(DefaultTransactionStatus status) {
			rollbackOnly = true;
		}
	}

	@Test
	public void anUnresolvedAssignmentInTheCallersTransactionGoesToTheDefaultUserAndTheCallerCommits() throws Exception {
		OneTransactionManager transactions = new OneTransactionManager();
		// Because every call returns null, the role and user lookups find no performer.
		Object none = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { RoleService.class, UserService.class },
				(p, m, a) -> null);
		// The beans are removed again when the try block closes.
		try (TestBeans beans = TestBeans.install("transactionManager", transactions, "roleService", none)) {
			PlusWorkflowAssignmentManager manager = new PlusWorkflowAssignmentManager();
			List<?> assigned = new TransactionTemplate(transactions).execute(status -> {
				try {
					return manager.getAssignments(null, "PlusWorkflow", "p1", "a1", null, null, null,
							new PerformerData("pkg", "proc", "worker", false), null);
				} catch (Exception e) {
					// The template's callback cannot throw checked exceptions, so they are
					// wrapped.
					throw new IllegalStateException(e);
				}
			});
			assertEquals(Collections.singletonList("admin"), assigned);
		}
	}
}
