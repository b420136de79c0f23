/*
 * A SharkTransactionManager that also hands out ExtendedSharkTransaction instances to callers.
 */
package com.valdador.pwfl.transaction;

public interface InternalSharkTransactionManager extends SharkTransactionManager {

	ExtendedSharkTransaction getSharkTransaction();
}
