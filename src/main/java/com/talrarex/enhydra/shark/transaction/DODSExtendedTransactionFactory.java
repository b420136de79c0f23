/*
 * Supplies the Shark engine with internal transactions taken from the DODS base factory. configure
 * reads a transaction count limit and a timeout from the engine properties and stores them through
 * inherited setters, and createTransaction returns what the inherited createSharkTransaction
 * builds, without wrapping it.
 */
package com.talrarex.enhydra.shark.transaction;

import com.valdador.pwfl.transaction.AbstractDodsTransactionFactory;

import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.internal.transaction.SharkInternalTransaction;
import org.enhydra.shark.api.internal.transaction.TransactionFactory;
import org.enhydra.shark.api.internal.working.CallbackUtilities;

public class DODSExtendedTransactionFactory extends AbstractDodsTransactionFactory implements TransactionFactory {

	private static final String MAX_TRANSACTION_COUNT_PARAM_NAME = "DODSExtendedTransactionFactory.maxTransactionCount";
	private static final String TIMEOUT_PARAM_NAME = "DODSExtendedTransactionFactory.timeout";

	@Override
	public void configure(CallbackUtilities cus) throws RootException {
        // A missing property falls back to 20 or 300; a non-numeric value makes Integer.parseInt
        // throw NumberFormatException, so configure stops before either setter runs.
        int maxTransactions = Integer.parseInt(cus.getProperty(MAX_TRANSACTION_COUNT_PARAM_NAME, "20"));
        int timeout = Integer.parseInt(cus.getProperty(TIMEOUT_PARAM_NAME, "300"));

        this.setMaxTransactionCount(maxTransactions);
        this.setTimeout(timeout);
        
        logger.info("UserTransactionFactory: maxTransactionCount={}, timeout={} [s]", maxTransactions, timeout);
	}

	@Override
	public SharkInternalTransaction createTransaction() throws TransactionException {
		return createSharkTransaction();
	}

}
