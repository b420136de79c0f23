package com.valdador.pwfl.transaction.support;

import com.lutris.appserver.server.sql.DBTransaction;
import com.valdador.pwfl.transaction.ExtendedSharkTransaction;

import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.usertransaction.SharkDODSUserTransaction;
import org.springframework.util.Assert;

/**
 * Obsługa transakcji Shark
 * 
 */
public class UserTransactionAdapter extends SharkDODSUserTransaction {

	private ExtendedSharkTransaction transaction;

	private boolean restricted;

	/**
	 * Przykładowe wykorzystanie
	 * <pre>
	 * {@code
	 * ExtendedSharkTransaction transaction = null;
	 * UserTransactionAdapter userTransaction = null;
	 *   
	 * try {
	 *    
	 *    transaction = TransactionHelper.getCurrentTransaction();
	 *    transaction.begin();
	 *    
	 *    userTransaction = UserTransactionAdapter.create(transaction);
	 *    WorkflowInternalFactoryHelper.getInstance().getProcessMgr().killProcess(userTransaction, processId);
	 *   
	 *    transaction.commit();
	 * } catch (Exception e) {
	 *      transaction.rollback();
	 * }
	 * }
	 * </pre>
	 * 
	 * @param transaction
	 *            transakcja DODS
	 * @param allowCommitRollback
	 *            określa czy możliwe jest wykonywanie rollback'a i commita
	 *            transakcji wewnątrz klasy {@link UserTransactionAdapter}
	 */
	private UserTransactionAdapter(ExtendedSharkTransaction transaction, boolean allowCommitRollback) {
		// The adapter shares the DODS transaction of the wrapped transaction, so work done through
		// it joins that transaction rather than opening a new one.
		super(transaction.getDODSTransaction());
		this.transaction = transaction;
		// Stored inverted: true means commit, rollback and release are refused, which is the
		// default from the one-argument create.
		this.restricted = !allowCommitRollback;
	}

	/**
	 * Metoda tworząca obiekt klasy {@link UserTransactionAdapter}. Domyślnie
	 * flaga allowCommitRollback nie jest ustawiona.
	 * 
	 * @param transaction
	 * @return
	 */
	public static UserTransactionAdapter create(ExtendedSharkTransaction transaction) {
		// Fails before the constructor, which would otherwise dereference a null transaction in
		// the super call.
		Assert.notNull(transaction, "Underling transaction must not be null");
		return new UserTransactionAdapter(transaction, false);
	}

	/**
	 * Metoda tworząca obiekt klasy {@link UserTransactionAdapter}.
	 * 
	 * @param transaction
	 * @param allowCommitRollback
	 *            ustalenie czy możliwe jest wykonywanie commita i rollbacka w
	 *            obrębie obiektu {@link UserTransactionAdapter}.
	 * @return
	 */
	public static UserTransactionAdapter create(ExtendedSharkTransaction transaction, boolean allowCommitRollback) {
		Assert.notNull(transaction, "Underling transaction must not be null");
		return new UserTransactionAdapter(transaction, allowCommitRollback);
	}

	/**
	 * Always reads through to the wrapped transaction, so the result follows whatever
	 * DBTransaction it currently holds.
	 */
	public DBTransaction getDODSTransaction() {
		return this.transaction.getDODSTransaction();
	}

	/**
	 * When restricted, the wrapped transaction is left untouched and its owner must commit it.
	 */
	@Override
	public void commit() throws TransactionException {
		restricted();
		this.transaction.commit();
	}

	@Override
	public void rollback() throws TransactionException {
		restricted();
		this.transaction.rollback();
	}

	@Override
	public void release() throws TransactionException {
		restricted();
		this.transaction.release();
	}

	/**
	 * Guards all three of commit, rollback and release; the message names release even when commit
	 * or rollback was the call refused.
	 */
	private void restricted() throws TransactionException {
		if (this.restricted) {
			throw new TransactionException(
					"Release on UserTransactionAdapter is not allowed. " + "Possible wrong transactional code.");
		}
	}

}
