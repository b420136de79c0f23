/*
 * Supplies the Shark engine with user transactions: configure reads a transaction count limit and
 * a timeout from the engine properties under this class's own keys and stores them through
 * inherited setters. createTransaction then takes a transaction from the inherited
 * createSharkTransaction and wraps it in UserTransactionAdapter, because this factory interface
 * must return a UserTransaction.
 */
package com.talrarex.enhydra.shark.usertransaction;

import com.valdador.pwfl.transaction.AbstractDodsTransactionFactory;
import com.valdador.pwfl.transaction.support.UserTransactionAdapter;

import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.UserTransaction;
import org.enhydra.shark.api.internal.usertransaction.UserTransactionFactory;
import org.enhydra.shark.api.internal.working.CallbackUtilities;

public class DODSExtendedUserTransactionFactory extends AbstractDodsTransactionFactory implements UserTransactionFactory {

	private static final String MAX_TRANSACTION_COUNT_PARAM_NAME = "DODSExtendedUserTransactionFactory.maxTransactionCount";
	private static final String TIMEOUT_PARAM_NAME = "DODSExtendedUserTransactionFactory.timeout";

	@Override
	public void configure(CallbackUtilities cus) throws RootException {
        // A missing property falls back to 20 or 300; a non-numeric value makes Integer.parseInt
        // throw NumberFormatException before either setter runs.
        int maxTransactions = Integer.parseInt(cus.getProperty(MAX_TRANSACTION_COUNT_PARAM_NAME, "20"));
        int timeout = Integer.parseInt(cus.getProperty(TIMEOUT_PARAM_NAME, "300"));

        this.setMaxTransactionCount(maxTransactions);
        this.setTimeout(timeout);
        
        logger.info("UserTransactionFactory: maxTransactionCount={}, timeout={} [s]", maxTransactions, timeout);
	}

	@Override
	public UserTransaction createTransaction() throws TransactionException {
		// Each call builds a new underlying transaction and a new adapter around it, with the
		// second argument always true.
		return UserTransactionAdapter.create(createSharkTransaction(), true);
	}

}
