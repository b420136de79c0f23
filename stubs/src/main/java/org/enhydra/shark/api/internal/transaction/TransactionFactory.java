// Stand-in for the Shark workflow engine's TransactionFactory (the engine is served by no registry).
package org.enhydra.shark.api.internal.transaction;

import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.internal.working.CallbackUtilities;

/** Stand-in for the Shark workflow engine's TransactionFactory. The class the property TransactionManagerClassName names makes the transactions of Shark.createTransaction() */
public interface TransactionFactory {
    void configure(CallbackUtilities cus) throws RootException;
    SharkInternalTransaction createTransaction() throws TransactionException;
}
