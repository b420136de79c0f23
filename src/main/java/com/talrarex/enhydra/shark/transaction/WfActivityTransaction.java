package com.talrarex.enhydra.shark.transaction;

import org.enhydra.shark.api.SharkTransaction;

/**
 * @deprecated See {@link WfActivityTransactionSynchronization}.
 */
@Deprecated
public interface WfActivityTransaction extends SharkTransaction {

}
