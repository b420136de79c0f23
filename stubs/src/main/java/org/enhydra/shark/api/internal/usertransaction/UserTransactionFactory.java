// Stand-in for the Shark workflow engine's UserTransactionFactory (the engine is served by no registry).
package org.enhydra.shark.api.internal.usertransaction;

import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.UserTransaction;
import org.enhydra.shark.api.internal.working.CallbackUtilities;

/** Stand-in for the Shark workflow engine's UserTransactionFactory. The class the property UserTransactionManagerClassName names makes the transactions of Shark.createUserTransaction() */
public interface UserTransactionFactory {
    void configure(CallbackUtilities cus) throws RootException;
    UserTransaction createTransaction() throws TransactionException;
}
