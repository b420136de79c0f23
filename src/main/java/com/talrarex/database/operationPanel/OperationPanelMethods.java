/*
 * Creates, reads, updates and deletes operation panels and their parameter rows through Hibernate.
 * Each operation comes as a pair: a method that takes a Session and works inside whatever
 * transaction its caller already has open, and a method without one that gets a session from
 * HibernateUtil, begins a transaction, delegates to the first and commits. In the session-less
 * form a HibernateException triggers a rollback before it is rethrown. A caller can therefore
 * group several session-taking calls into one unit of work, while each session-less call commits
 * on its own. Parameter rows point back at their panel, and the list query reads them by panel id,
 * sorted by position.
 */
package com.talrarex.database.operationPanel;

import com.talrarex.database.hibernate.HibernateUtil;

import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Example;

/**
 * Has only static members, so it keeps no state between calls; all persistence state lives in the
 * session passed in or obtained for the call.
 */
public class OperationPanelMethods {

	/**
	 * Shared by every method for entry and exit trace lines, debug output of HQL text and error
	 * records of failed rollbacks.
	 */
	public static Logger log = Logger.getLogger(OperationPanelMethods.class);

	/**
	 * Nothing is committed here, so the new panel becomes durable only when the caller's
	 * transaction commits.
	 */
	public static void addOperationPanel(Session session, String name,
			String description, String userId) {
		log.trace("*** addOperationPanel( Session session, String name="
				+ name + ",String description=" + description
				+ ", String userId=" + userId + " ) ***");
		OperationPanelTable operationPanel = new OperationPanelTable(name, description,
				userId);
		// save assigns the identifier to the new object, but the INSERT itself may wait until the
		// session flushes, which the wrapping commit forces.
		session.save(operationPanel);
		log.trace("*** addOperationPanel finished ***");
	}

	public static void addOperationPanel(String name, String description,
			String userId) {
		log.trace("*** addOperationPanel( String name="
				+ name + ",String description=" + description
				+ ", String userId=" + userId + " ) ***");
		Session session = null;
		Transaction transaction = null;
		// The session and transaction are acquired inside the try, so a failure in
		// beginTransaction still reaches the handler, where the null check skips the rollback
		// because no transaction exists yet.
		try {
			session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			addOperationPanel(session, name, description, userId);
			transaction.commit();
		} catch (HibernateException he) {
			// A rollback that fails is only logged, with the first exception's message attached,
			// so the rollback error is recorded without taking the place of the original one.
			try {
				if (transaction != null) {
					transaction.rollback();
				}
			} catch (HibernateException he1) {
				log.error(he.getMessage(), he1);
			}
			// The caller always sees the first HibernateException, after any transaction that was
			// begun has been rolled back.
			throw he;
		}
		log.trace("*** addOperationPanel finished ***");
	}

	/**
	 * The new parameter row is bound to a panel object resolved from the id, not to the bare id,
	 * so the id must name a panel this session can reach.
	 */
	public static void addOperationPanelParameters(Session session,
			Long operation_panel_id, String name, String type, String params, Boolean is_count, Long position) {
		// Calling toString on the id means a null id fails here with a NullPointerException,
		// before any session work starts.
		log.trace("*** addOperationPanelParameters( Session session, Long operation_panel_id="
				+ operation_panel_id.toString() + ",String name="
				+ name + ", String type="
				+ type + ", String params="
				+ params + ", Boolean is_count="
				+ is_count + ", Long position=" + position
					+ " ) ***");
		// load can return an uninitialised proxy without querying, so a panel id with no row
		// typically shows up only when the proxy is first used or the insert is flushed.
		OperationPanelTable operation_panel = (OperationPanelTable) session.load(
				OperationPanelTable.class, operation_panel_id);
		if (operation_panel == null) {
			throw null;
		}
		OperationPanelParametersTable operationPanelParameters = new OperationPanelParametersTable(
				operation_panel, name, type, params, is_count, position);
		// As with panels, the INSERT may be deferred to flush time, so a constraint failure can
		// surface at the caller's commit instead of here.
		session.save(operationPanelParameters);
		log.trace("*** addOperationPanelParameters finished ***");
	}

	/**
	 * The panel lookup and the insert share one transaction, so if either fails the rollback
	 * leaves no partial row behind.
	 */
	public static void addOperationPanelParameters(Long operation_panel_id,
			String name, String type, String params, Boolean is_count, Long position) {
		log.trace("*** addOperationPanelParameters( Long operation_panel_id="
				+ operation_panel_id.toString() + ",String name="
				+ name + ", String type="
				+ type + ", String params="
				+ params + ", Boolean is_count="
				+ is_count + ", Long position=" + position
					+ " ) ***");
		Session session = null;
		Transaction transaction = null;
		try {
			session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			addOperationPanelParameters(session, operation_panel_id, name, type, params, is_count, position);
			transaction.commit();
		} catch (HibernateException he) {
			try {
				if (transaction != null) transaction.rollback();
			} catch (HibernateException he1) {
				log.error(he.getMessage(), he1);
			}
			// Only HibernateException reaches this handler; other runtime exceptions leave the try
			// without going through it.
			throw he;
		}
		log.trace("*** addOperationPanelParameters finished ***");
	}

	/**
	 * update reattaches a detached object and schedules an UPDATE of all its mapped columns;
	 * Hibernate rejects it if this session already holds a different instance with the same id.
	 */
	public static void changeOperationPanel(Session session,
			OperationPanelTable operationPanel) {
		log.trace("*** changeOperationPanel( Session session, OperationPanelTable operationPanel ) ***");
		session.update(operationPanel);
		log.trace("*** changeOperationPanel finished ***");
	}

	/**
	 * The object's current field values are what gets written, and the commit is where the UPDATE
	 * is flushed.
	 */
	public static void changeOperationPanel(OperationPanelTable operationPanel) {
		log.trace("*** changeOperationPanel( OperationPanelTable operationPanel ) ***");
		Session session = null;
		Transaction transaction = null;
		try {
			session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			changeOperationPanel(session, operationPanel);
			transaction.commit();
		} catch (HibernateException he) {
			try {
				if (transaction != null) transaction.rollback();
			} catch (HibernateException he1) {
				log.error(he.getMessage(), he1);
			}
			throw he;
		}
		log.trace("*** changeOperationPanel finished ***");
	}

	/**
	 * Same reattach-and-update rule as for panels: the session must not already hold another
	 * parameter instance with this id.
	 */
	public static void changeOperationPanelParameters(Session session,
			OperationPanelParametersTable operationPanelParameters) {
		log.trace("*** changeOperationPanelParameters( Session session, OperationPanelParametersTable operationPanelParameters ) ***");
		session.update(operationPanelParameters);
		log.trace("*** changeOperationPanelParameters finished ***");
	}

	public static void changeOperationPanelParameters(
			OperationPanelParametersTable operationPanelParameters) {
		log.trace("*** changeOperationPanelParameters( OperationPanelParametersTable operationPanelParameters ) ***");
		Session session = null;
		Transaction transaction = null;
		try {
			session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			changeOperationPanelParameters(session, operationPanelParameters);
			transaction.commit();
		} catch (HibernateException he) {
			try {
				if (transaction != null) transaction.rollback();
			} catch (HibernateException he1) {
				log.error(he.getMessage(), he1);
			}
			throw he;
		}
		log.trace("*** changeOperationPanelParameters finished ***");
	}

	/**
	 * get checks the session cache before querying and returns null when no row has this id,
	 * rather than a proxy.
	 */
	public static OperationPanelTable getOperationPanel(Session session,
			Long lId) {
		log.trace("*** getOperationPanel( Session session, Long lId="
				+ lId.toString() + " ) ***");
		OperationPanelTable operationPanel = (OperationPanelTable) session.get(
				OperationPanelTable.class, lId);
		log.trace("*** getOperationPanel finished ***");
		return operationPanel;
	}

	/**
	 * A null result means no panel has that id; the transaction here only wraps the read.
	 */
	public static OperationPanelTable getOperationPanel(Long lId) {
		log.trace("*** getOperationPanel( Long lId=" + lId.toString() + " ) ***");
		Session session = null;
		Transaction transaction = null;
		OperationPanelTable operationPanel = null;
		try {
			session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			operationPanel = getOperationPanel(session, lId);
			transaction.commit();
		} catch (HibernateException he) {
			try {
				if (transaction != null) transaction.rollback();
			} catch (HibernateException he1) {
				log.error(he.getMessage(), he1);
			}
			throw he;
		}
		log.trace("*** getOperationPanel finished ***");
		return operationPanel;
	}

	/**
	 * Hibernate's Example match leaves out null-valued properties and ignores identifiers and
	 * associations. For instance, an example with only the user set matches every panel of that
	 * user, whatever its name or description.
	 */
	public static List<OperationPanelTable> getOperationPanelByExample(
			Session session, OperationPanelTable operationPanelExample) {
		log.trace("*** getOperationPanelByExample( Session session, OperationPanelTable operationPanelExample="
				+ operationPanelExample.toString() + " ) ***");
		Criteria criteria = session.createCriteria(OperationPanelTable.class).add(
				Example.create(operationPanelExample));
		// criteria.list returns a raw List, so the cast to panel rows is unchecked and rests on
		// the criteria root being OperationPanelTable.
		@SuppressWarnings("unchecked")
		List<OperationPanelTable> result = criteria.list();
		log.trace("*** getOperationPanelByExample finished ***");
		return result;
	}

	public static List<OperationPanelTable> getOperationPanelByExample(
			OperationPanelTable operationPanelExample) {
		log.trace("*** getOperationPanelByExample( OperationPanelTable operationPanelExample="
				+ operationPanelExample.toString() + " ) ***");
		Session session = null;
		Transaction transaction = null;
		List<OperationPanelTable> result = null;
		try {
			session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			result = getOperationPanelByExample(session, operationPanelExample);
			transaction.commit();
		} catch (HibernateException he) {
			try {
				if (transaction != null) transaction.rollback();
			} catch (HibernateException he1) {
				log.error(he.getMessage(), he1);
			}
			throw he;
		}
		log.trace("*** getOperationPanelByExample finished ***");
		return result;
	}

	/**
	 * The example is built with null name and description, so with null properties left out the
	 * match rests on userId alone.
	 */
	public static OperationPanelTable getFirstOperationPanelForUser(
			Session session, String userId) {
		log.trace("*** getFirstOperationPanelForUser( Session session, String userId="
				+ userId + " ) ***");
		OperationPanelTable operationPanelExample = new OperationPanelTable(null, null,
				userId);
		OperationPanelTable operationPanelTable = null;
		List<OperationPanelTable> alOperationPanels = getOperationPanelByExample(
				session, operationPanelExample);
		// The criteria set no ordering, so "first" is whichever matching row the database returns
		// first; with no match the method returns null.
		if (alOperationPanels.size() > 0) {
			operationPanelTable = alOperationPanels.get(0);
		}
		log.trace("*** getFirstOperationPanelForUser finished ***");
		return operationPanelTable;
	}

	public static OperationPanelTable getFirstOperationPanelForUser(String userId) {
		log.trace("*** getFirstOperationPanelForUser( String userId="
				+ userId + " ) ***");
		Session session = null;
		Transaction transaction = null;
		OperationPanelTable operationPanelTable = null;
		try {
			session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			// Running the lookup in the caller's session form keeps the query and its result
			// inside this one transaction.
			operationPanelTable = getFirstOperationPanelForUser(session, userId);
			transaction.commit();
		} catch (HibernateException he) {
			try {
				if (transaction != null) transaction.rollback();
			} catch (HibernateException he1) {
				log.error(he.getMessage(), he1);
			}
			throw he;
		}
		log.trace("*** getFirstOperationPanelForUser finished ***");
		return operationPanelTable;
	}

	/**
	 * Returns null when no parameter row has this id; the session cache is consulted before the
	 * database.
	 */
	public static OperationPanelParametersTable getOperationPanelParameters(
			Session session, Long lId) {
		log.trace("*** getOperationPanelParameters( Session session, Long lId="
				+ lId.toString() + " ) ***");
		OperationPanelParametersTable operationPanelParameters = (OperationPanelParametersTable) session
				.get(OperationPanelParametersTable.class, lId);
		log.trace("*** getOperationPanelParameters finished ***");
		return operationPanelParameters;
	}

	public static OperationPanelParametersTable getOperationPanelParameters(Long lId) {
		log.trace("*** getOperationPanelParameters( Long lId="
				+ lId.toString() + " ) ***");
		Session session = null;
		Transaction transaction = null;
		OperationPanelParametersTable operationPanelParameters = null;
		try {
			session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			operationPanelParameters = getOperationPanelParameters(session, lId);
			transaction.commit();
		} catch (HibernateException he) {
			try {
				if (transaction != null) transaction.rollback();
			} catch (HibernateException he1) {
				log.error(he.getMessage(), he1);
			}
			throw he;
		}
		log.trace("*** getOperationPanelParameters finished ***");
		return operationPanelParameters;
	}

	/**
	 * Because Example ignores associations, the owning panel of the example plays no part in the
	 * filter; selecting rows by panel goes through the HQL query further down.
	 */
	public static List<OperationPanelParametersTable> getOperationPanelParametersByExample(
			Session session,
			OperationPanelParametersTable operationPanelParametersExample) {
		log.trace("*** getOperationPanelParametersByExample( Session session, OperationPanelParametersTable operationPanelParametersExample="
				+ operationPanelParametersExample.toString() + " ) ***");
		Criteria criteria = session.createCriteria(
				OperationPanelParametersTable.class).add(
				Example.create(operationPanelParametersExample));
		@SuppressWarnings("unchecked")
		List<OperationPanelParametersTable> result = criteria.list();
		log.trace("*** getOperationPanelParametersByExample finished ***");
		return result;
	}

	public static List<OperationPanelParametersTable> getOperationPanelParametersByExample(
			OperationPanelParametersTable operationPanelParametersExample) {
		log.trace("*** getOperationPanelParametersByExample( OperationPanelParametersTable operationPanelParametersExample="
				+ operationPanelParametersExample.toString() + " ) ***");
		Session session = null;
		Transaction transaction = null;
		List<OperationPanelParametersTable> result = null;
		try {
			session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			result = getOperationPanelParametersByExample(session,
					operationPanelParametersExample);
			transaction.commit();
		} catch (HibernateException he) {
			try {
				if (transaction != null) transaction.rollback();
			} catch (HibernateException he1) {
				log.error(he.getMessage(), he1);
			}
			throw he;
		}
		log.trace("*** getOperationPanelParametersByExample finished ***");
		return result;
	}

	public static List<OperationPanelParametersTable> getAllOperationPanelParametersForOperationPanel(
			Session session, Long lOperationPanelId) {
		log.trace("*** getAllOperationPanelParametersForOperationPanel( Session session, Long lOperationPanelId="
				+ lOperationPanelId.toString() + " ) ***");
		StringBuilder sbHql = new StringBuilder();
		// The association property is compared directly with a numeric id, and rows come back by
		// ascending position. For example, positions 3, 1, 2 are returned as 1, 2, 3, and a panel
		// with no parameters yields an empty list.
		sbHql.append("from OperationPanelParametersTable where operation_panel = :operation_panel order by position");
		Query query = session.createQuery(sbHql.toString());
		// The id is bound as a named parameter instead of being pasted into the HQL text.
		query.setLong("operation_panel", lOperationPanelId);
		@SuppressWarnings("unchecked")
		List<OperationPanelParametersTable> result = query.list();
		log.trace("*** getAllOperationPanelParametersForOperationPanel finished ***");
		return result;
	}

	public static List<OperationPanelParametersTable> getAllOperationPanelParametersForOperationPanel(
			Long lOperationPanelId) {
		log.trace("*** getAllOperationPanelParametersForOperationPanel( Long lOperationPanelId="
				+ lOperationPanelId.toString() + " ) ***");
		Session session = null;
		Transaction transaction = null;
		List<OperationPanelParametersTable> result = null;
		try {
			session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			result = getAllOperationPanelParametersForOperationPanel(session,
					lOperationPanelId);
			transaction.commit();
		} catch (HibernateException he) {
			try {
				if (transaction != null) transaction.rollback();
			} catch (HibernateException he1) {
				log.error(he.getMessage(), he1);
			}
			throw he;
		}
		log.trace("*** getAllOperationPanelParametersForOperationPanel finished ***");
		return result;
	}

	public static OperationPanelTable getOperationPanelById(Session session,
			Long lOperationPanelId) {
		log.trace("*** getOperationPanelById( Session session, Long lOperationPanelId="
				+ lOperationPanelId.toString() + " ) ***");
		StringBuilder sbHql = new StringBuilder();
		// The left outer join fetch fills the panel's parameter collection in the same SQL query,
		// so a panel with no parameters is still returned, with an empty collection.
		sbHql.append("from OperationPanelTable as operationpanel left outer join fetch operationpanel.operation_panel_parameters where operationpanel.id = :operation_panel");
		Query query = session.createQuery(sbHql.toString());
		query.setLong("operation_panel", lOperationPanelId);
		// The fetch join repeats the panel once per parameter row; Hibernate's uniqueResult
		// accepts repeated references to the same instance and returns null when no panel matches.
		OperationPanelTable operationPanel = (OperationPanelTable) query
				.uniqueResult();
		log.trace("*** getOperationPanelById finished ***");
		return operationPanel;
	}

	public static OperationPanelTable getOperationPanelById(Long lOperationPanelId) {
		log.trace("*** getOperationPanelById( Long lOperationPanelId="
				+ lOperationPanelId.toString() + " ) ***");
		Session session = null;
		Transaction transaction = null;
		OperationPanelTable operationPanel = null;
		try {
			session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			operationPanel = getOperationPanelById(session, lOperationPanelId);
			transaction.commit();
		} catch (HibernateException he) {
			try {
				if (transaction != null) transaction.rollback();
			} catch (HibernateException he1) {
				log.error(he.getMessage(), he1);
			}
			throw he;
		}
		log.trace("*** getOperationPanelById finished ***");
		return operationPanel;
	}

	/**
	 * Runs as one bulk HQL DELETE, which bypasses the session's entity lifecycle, so no cascades
	 * to parameter rows are applied and objects already loaded in the session are not updated.
	 */
	public static int deleteOperationPanel(Session session,
			Long lOperationPanelId) {
		log.trace("*** deleteOperationPanel( Session session, Long lOperationPanelId="
				+ lOperationPanelId.toString() + " ) ***");
		StringBuilder sbHql = new StringBuilder();
		sbHql.append("delete OperationPanelTable where id = :operation_panel");
		Query query = session.createQuery(sbHql.toString());
		query.setLong("operation_panel", lOperationPanelId);
		log.debug("Zapytanie hql: " + query.getQueryString());
		// executeUpdate returns the number of rows removed, so an id with no row yields 0 instead
		// of an exception.
		int nDeletedEntities = query.executeUpdate();
		log.trace("*** deleteOperationPanel finished ***");
		return nDeletedEntities;
	}

	/**
	 * The count is returned only after the commit succeeds; a failure propagates as the rethrown
	 * exception instead.
	 */
	public static int deleteOperationPanel(Long lOperationPanelId) {
		log.trace("*** deleteOperationPanel( Session session, Long lOperationPanelId="
				+ lOperationPanelId.toString() + " ) ***");
		Session session = null;
		Transaction transaction = null;
		int nDeletedEntities = 0;
		try {
			session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			nDeletedEntities = deleteOperationPanel(session, lOperationPanelId);
			transaction.commit();
		} catch (HibernateException he) {
			try {
				if (transaction != null) transaction.rollback();
			} catch (HibernateException he1) {
				log.error(he.getMessage(), he1);
			}
			throw he;
		}
		return nDeletedEntities;
	}

	/**
	 * Bulk DELETE of a single parameter row by its id; the owning panel and its other parameters
	 * are left untouched.
	 */
	public static int deleteOperationPanelParameters(Session session,
			Long lOperationPanelParametersId) {
		log.trace("*** deleteOperationPanelParameters( Session session, Long lOperationPanelParametersId="
				+ lOperationPanelParametersId.toString() + " ) ***");
		StringBuilder sbHql = new StringBuilder();
		sbHql.append("delete OperationPanelParametersTable where id = :operation_panel_parameters");
		Query query = session.createQuery(sbHql.toString());
		query.setLong("operation_panel_parameters", lOperationPanelParametersId);
		log.debug("Zapytanie hql: " + query.getQueryString());
		int nDeletedEntities = query.executeUpdate();
		log.trace("*** deleteOperationPanelParameters finished ***");
		return nDeletedEntities;
	}

	/**
	 * Same commit-or-rollback wrapper as the panel delete, returning 0 when no parameter row had
	 * that id.
	 */
	public static int deleteOperationPanelParameters(Long lOperationPanelParametersId) {
		log.trace("*** deleteOperationPanelParameters( Session session, Long lOperationPanelParametersId="
				+ lOperationPanelParametersId.toString() + " ) ***");
		Session session = null;
		Transaction transaction = null;
		int nDeletedEntities = 0;
		try {
			session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			nDeletedEntities = deleteOperationPanelParameters(session, lOperationPanelParametersId);
			transaction.commit();
		} catch (HibernateException he) {
			try {
				if (transaction != null) transaction.rollback();
			} catch (HibernateException he1) {
				log.error(he.getMessage(), he1);
			}
			throw he;
		}
		return nDeletedEntities;
	}

}
