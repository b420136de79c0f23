package com.valdador.pwfl.transaction.support;

/**
 * Interfejs służący do synchronizacji transakcji Shark
 * 
 */
public interface SharkTransactionSynchronization {

	/**
	 * Metoda wywoływana po zakończeniu transkacji <b>bez błędów</b>
	 */
	public void afterCommit();

	/**
	 * Metoda wywoływana w przypadku wystąpienia błędów podczas próby commita
	 * transkacji
	 * 
	 * @param ex
	 */
	public void afterCommitError(Throwable ex);

	/**
	 * Metoda wywoływana przed wykonaniem rollbacka
	 */
	public void beforeRollback();

	/**
	 * Metoda wywoływana po wykonaniu rollbacka
	 */
	public void afterRollback();

}
