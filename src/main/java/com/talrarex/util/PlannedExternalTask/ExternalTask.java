/*
 * Asks the Shark engine to check its deadlines and then checks the delegation table for the given
 * package, logging any failure without rethrowing it.
 */
package com.talrarex.util.PlannedExternalTask;

import com.talrarex.util.Tools;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfbase.BaseException;

public class ExternalTask {
	
	Logger log = Logger.getLogger(ExternalTask.class);

	/**
	 * metoda sprawdzająca deadline'y oraz tabelę delegacji
	 */
	public void checkDeadline(String packId)
	{		
		try
		{	
			log.debug("Sprawdzam deadline");
			Shark.getInstance().getAdminInterface().getDeadlineAdministration().checkDeadlines();
			// Skipped when checkDeadlines throws, since both calls share one try.
			Tools.CheckDelegationTable(packId);
		}
		catch (BaseException baseEx) 
		{
			log.error(baseEx.getMessage(), baseEx);
		}
		catch (Exception ex){
			log.error(ex.getMessage(), ex);
		}
	}
}
