/*
 * Extends the Shark DODS transaction with buffered entity writes, a key-value context, callbacks
 * around commit and rollback, and a hook run on release. addEntity and deleteEntity queue CoreDO
 * objects per class, write flushes them after the base write, and getEntities merges pending
 * inserts into lookups. Registered synchronizations are notified on commit and rollback, and the
 * release handler lets the creating factory free its slot.
 */
package com.valdador.pwfl.transaction;

import com.lutris.appserver.server.sql.CoreDO;
import com.lutris.appserver.server.sql.DBTransaction;
import com.talrarex.enhydra.shark.transaction.WfActivityTransaction;
import com.valdador.pwfl.transaction.support.SharkTransactionSynchronization;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.transaction.SharkDODSTransaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class ExtendedSharkTransaction extends SharkDODSTransaction implements WfActivityTransaction {

	private static final Logger logger = LoggerFactory.getLogger(ExtendedSharkTransaction.class);

	/**
	 * Pending inserts and deletes keyed by entityType, i.e. the class's toString form, so
	 * subclasses get separate keys.
	 */
	private final MultiValueMap<String, CoreDO> addedEntities = new LinkedMultiValueMap<String, CoreDO>();
	private final MultiValueMap<String, CoreDO> deletedEntities = new LinkedMultiValueMap<String, CoreDO>();
	private final Map<String, Object> transactionContext = new HashMap<String, Object>();
	/**
	 * A HashSet: a synchronization equal to one already added is kept once, and the order of
	 * callbacks is not defined.
	 */
	private final Set<SharkTransactionSynchronization> synchronizations = new HashSet<SharkTransactionSynchronization>();
	private final ReleaseHandler releaseHandler;

	public ExtendedSharkTransaction(DBTransaction transaction, ReleaseHandler releaseHandler) {
		super(transaction);
		this.releaseHandler = releaseHandler;
	}

	public void addContextProperty(String key, Object value) {
		// Keys need text; values may be null, and containsContextProperty then still reports the
		// key.
		Assert.hasText(key, "Property key must not be null");
		transactionContext.put(key, value);
	}

	@SuppressWarnings("unchecked")
	public <T> T getContextProperty(String key) {
		// Unchecked cast: the caller picks T, and a wrong type fails with ClassCastException at
		// the caller's assignment.
		return (T) transactionContext.get(key);
	}

	public boolean containsContextProperty(String key) {
		return transactionContext.containsKey(key);
	}

	public void addTransactionSynchronization(SharkTransactionSynchronization synchronization) {
		Assert.notNull(synchronization, "Shark transaction synchronization must not be null");
		synchronizations.add(synchronization);
	}

	@Override
	public void commit() throws TransactionException {
		try {
			// afterCommit runs only after the base commit succeeded; a RuntimeException from one
			// callback is not caught here and skips the rest.
			super.commit();
			logger.debug("Invoking afterCommit synchronizations");
			for (SharkTransactionSynchronization sync : synchronizations) {
				sync.afterCommit();
			}
		} catch (TransactionException e) {
			logger.debug("Invoking afterCommitError synchronizations");
			// Each afterCommitError callback is guarded so one failure doesn't stop the others,
			// and the original exception is rethrown afterwards.
			for (SharkTransactionSynchronization sync : synchronizations) {
				try {
					sync.afterCommitError(e);
				} catch (RuntimeException re) {
					logger.error("Shark transaction synchronization {} threw exception", sync.getClass().getName(), re);
				}
			}
			throw e;
		}
	}

	@Override
	public void rollback() throws TransactionException {
		try {
			logger.debug("Invoking beforeRollback synchronizations");
			for (SharkTransactionSynchronization sync : synchronizations) {
				sync.beforeRollback();
			}
		} finally {
			// The base rollback runs in finally, so it happens even if a beforeRollback callback
			// throws; in that case the exception propagates and no afterRollback callback runs.
			super.rollback();
		}
		logger.debug("Invoking afterRollback synchronizations");
		for (SharkTransactionSynchronization sync : synchronizations) {
			try {
				sync.afterRollback();
			} catch (RuntimeException e) {
				logger.error("Shark transaction synchronization {} threw exception after rollback", sync.getClass().getName(), e);
			}
		}
	}

	@Override
	public void release() throws TransactionException {
		try {
			super.release();
		} finally {
			// In finally so the factory's slot is freed even when the base release throws.
			if (releaseHandler != null) {
				releaseHandler.released(this);
			}
		}
	}

	public void addEntity(CoreDO entity) {
		// Checked before the null check, so a read-only transaction rejects even a null entity
		// with IllegalStateException.
		ensureWritable();
		Assert.notNull(entity, "Entity must not be null");
		String type = entityType(entity);
		List<CoreDO> entities = this.addedEntities.get(type);
		// MultiValueMap.add creates the list for a new type; for an existing one, an entity
		// already contained (by equals) is not added twice.
		if (entities == null) {
			this.addedEntities.add(type, entity);
		} else if (!entities.contains(entity)) {
			entities.add(entity);
		}
	}

	public void deleteEntity(CoreDO entity) {
		ensureWritable();
		if (entity != null) {
			String type = entityType(entity);
			List<CoreDO> entities = this.addedEntities.get(type);
			if (!CollectionUtils.isEmpty(entities)) {
				// Cancels a pending insert of the same entity; a non-persistent entity that was
				// only queued thus vanishes without any SQL.
				entities.remove(entity);
			}
			// Only entities already persistent need a DELETE; a later addEntity does not remove a
			// queued delete.
			if (entity.isPersistent()) {
				this.deletedEntities.add(type, entity);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public <T extends CoreDO> List<T> getEntities(Class<T> entityClass) {
		Assert.notNull(entityClass, "Entity class must not be null");
		String type = entityType(entityClass);
		List<T> entities = new ArrayList<T>();
		// Combines the inherited iterator4type result for this type with the pending inserts;
		// queued deletions are not filtered out here.
		Iterator<T> iterator = iterator4type(type);
		CollectionUtils.addAll(entities, iterator);
		List<T> customEntities = (List) this.addedEntities.get(type);
		if (!CollectionUtils.isEmpty(customEntities)) {
			entities.addAll(customEntities);
		}
		return entities;
	}

	private String entityType(CoreDO entity) {
		return entityType(entity.getClass());
	}

	private String entityType(Class<? extends CoreDO> entityClass) {
		return entityClass.toString();
	}

	private void ensureWritable() {
		if (isReadOnly()) {
			throw new IllegalStateException("Can't add entity into READ-ONLY transaction");
		}
	}

	/**
	 * Buffered inserts follow the base write; the DODS transaction is flushed again when
	 * inserts or deletions were queued.
	 */
	@Override
	public void write() throws TransactionException {
		super.write();
		DBTransaction transaction = getDODSTransaction();
		boolean write = false;
		for (String type : this.addedEntities.keySet()) {
			logger.debug("Inserting entities of type [{}]", type);
			for (CoreDO entity : this.addedEntities.get(type)) {
				transaction.insert(entity);
				write = true;
			}
		}
		// Buffers are cleared before the final flush, so if transaction.write fails they are not
		// retried on a later write.
		this.addedEntities.clear();
		for (String type : this.deletedEntities.keySet()) {
			logger.debug("Deleting entities of type [{}]", type);
			for (CoreDO entity : this.deletedEntities.get(type)) {
				transaction.delete(entity);
				write = true;
			}
		}
		this.deletedEntities.clear();
		// Inserts are handed over before deletes; an SQLException from the flush is wrapped in a
		// TransactionException.
		if (write) {
			try {
				transaction.write();
			} catch (SQLException e) {
				throw new TransactionException(e);
			}
		}
	}

	/**
	 * Package-private callback through which AbstractDodsTransactionFactory learns that a
	 * transaction was released.
	 */
	interface ReleaseHandler {

		void released(ExtendedSharkTransaction transaction);
	}
}
