/*
 * Sends an acceptance notice from an HTML template to the reviewers and project owners named in
 * the process context and to every holder of two workflow roles. getPersonsFromContextMap gathers
 * user names from the context variables "opiniujacy_meryt" and "wlasciciel_projektu_log" and from
 * the finance-director and secretariat roles. It then looks up each name's user record and returns
 * e-mail addresses. execute skips empty entries and sends one mail per remaining address, then
 * writes the context map back as read. Exceptions are logged and not thrown on, so the activity
 * completes even when a lookup or a send fails.
 */
package com.talrarex.util.extension.procesUmow.automaticTasks.emailNotifications;

import com.talrarex.CUF.util.extension.SendTemplateEmail;
import com.talrarex.util.Tools;
import com.talrarex.util.extension.procesUmow.tools.PUTools;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class AP_PowiadomienieOAkceptacji 
{
	/**
	 * Template path from the "APPowiadomienieOAkceptacjiSzablon" engine property, read once at
	 * class load.
	 */
	public static String sHTMLTemplate = Shark.getInstance().getProperties().getProperty("APPowiadomienieOAkceptacjiSzablon");
	public static String sEmailSubject = "AP- Powiadomienie o akceptacji";
	
	public static org.apache.log4j.Logger log = Logger.getLogger(AP_PowiadomienieOAkceptacji.class);
	public static void execute(AppParameter processId, AppParameter activityId,
            AppParameter transaction)
            throws Exception
	{
		String sProcessId = (String)processId.the_value;
		SharkTransaction st = (SharkTransaction)transaction.the_value;
		try
		{
			log.debug("********************************** Rozpoczynam działanie zadania automatycznego 'AP_PowiadomienieOAkceptacji' ********************************** "); 
			ProcessService processService = ServiceFactory.getProcessService();
			
	        log.debug("********************************** Pobieram mape kontekstowa procesu ********************************** "); 
	        Map<String, Object> processContextMap = processService.getProcessContext(sProcessId);
	        log.debug("********************************** Mapa kontekstowa pobrana poprawnie ********************************** ");
	        
	       
	        // Same replacement map for every address; its keys are "@"-delimited markers.
	        HashMap<String, String> emailContentMap = new HashMap<String, String>();
	        emailContentMap.put("@testowy_indeks1@", "Testowa zawartosc indeksu 1");
	        emailContentMap.put("@testowy_indeks2@", "Testowa zawartosc indeksu2");
	        /*****DECLARING LISTS FOR CONTEXT MAP VARIABLES WITH USER NAMES *****/
	        ArrayList<String> usersListForNotification = getPersonsFromContextMap(processContextMap);
	        
	     /*****SENDING EMAIL NOTIFICATION TO ALL PERSONS OD NOTIFICATION LIST*****/
	        
	        log.debug("************** Rozpoczynam dzialanie funkcji przesyłającej powiadomienia e-mail***************"); 
	         // Entries are already e-mail addresses, since the helper converted names to
	         // addresses; any entry for which Tools.isNullOrEmpty holds is passed over.
	         for (String currentUser : usersListForNotification)
	         {
	        	 if(!Tools.isNullOrEmpty(currentUser))
	        	 {
	   	            //Wywolanie funkcji generującej i wysyłającej powiadomienia email
   	                SendTemplateEmail.Send(currentUser, sHTMLTemplate, sEmailSubject, emailContentMap);
	            	}
	         } 
	        
			log.debug("********************************** Podejmuje probe ustawienia mapy kontekstowej ********************************** ");
			//ustawiamy zmienione context mape procesu
			processService.setProcessContext(sProcessId, processContextMap);
			log.debug("********************************** Mapa kontekstowa zostala ustawiona poprawnie ********************************** ");
			
		}
		catch(Exception e)
		{
			log.error(e.getMessage(), e);
		}
		
	}

	/**
	 * Returns addresses in gathering order: reviewers, project owners, finance-director role
	 * holders, then secretariat role holders. No duplicates are removed, so a user named in two
	 * sources is looked up and mailed twice.
	 */
	public static ArrayList<String> getPersonsFromContextMap(Map<String, Object> processContextMap)
	{
		ArrayList<String> alPersonToEmailNotification = new ArrayList<String>();
		
		ArrayList<String> alPersonsEmails = new ArrayList<String>();

        // A missing variable becomes an empty string, which is skipped by the empty check.
        String sSubstantivePerson = processContextMap.get("opiniujacy_meryt") != null ? String.valueOf(processContextMap.get("opiniujacy_meryt")) : "";
        String sProjectOwner = processContextMap.get("wlasciciel_projektu_log") != null ? String.valueOf(processContextMap.get("wlasciciel_projektu_log")) : "";

        // Each value may hold several user names joined by ";": "u1;u2" gives ["u1","u2"],
        // "u1;;u2" gives an empty middle entry, trailing separators are dropped by split, and an
        // empty value gives one empty entry.
        String[] sSubstantivePersonArray = sSubstantivePerson.split(";");
        String[] sProjectOwnerArray = sProjectOwner.split(";");

        /*****DECLARING ARRAYS FOR CONTEXT MAP VARIABLES WITH USER NAMES *****/
        ArrayList<String> usersFromSubstansivePersonsArray = new ArrayList<String>();
        ArrayList<String> usersFromProjectOwnerArray = new ArrayList<String>();

        Collections.addAll(usersFromSubstansivePersonsArray, sSubstantivePersonArray);
        Collections.addAll(usersFromProjectOwnerArray, sProjectOwnerArray);

        // Role holders come from PUTools with the arguments "proces_umow", "pu" and the full role
        // id, and are appended after the names from the context.
        ArrayList<String> usersFromFinanceDepartment = PUTools.getPersonsWithRole("proces_umow", "pu", "proces_umowpudyrektor_finansowy");
        ArrayList<String> usersWithRoleSecretariat = PUTools.getPersonsWithRole("proces_umow", "pu", "proces_umowpusekretariat");
        alPersonToEmailNotification.addAll(usersFromSubstansivePersonsArray);
        alPersonToEmailNotification.addAll(usersFromProjectOwnerArray);
        alPersonToEmailNotification.addAll(usersFromFinanceDepartment);
        alPersonToEmailNotification.addAll(usersWithRoleSecretariat);

		for(String sCurrentUser : alPersonToEmailNotification)
		{
			// Empty names, including those from an empty context value or a doubled ";", are
			// skipped before any lookup.
			if(!Tools.isNullOrEmpty(sCurrentUser))
			{
				UserFinder userFinder = FinderFactory.getUserFinder();
				
                // An exception from the lookup or from getEmail leaves this method, and execute's
                // catch logs it, so nobody gets a mail on that run.
                String sCurrentUserEmail = userFinder.findByUserName(sCurrentUser, new String[0]).getEmail();
				alPersonsEmails.add(sCurrentUserEmail);
			}
		}	
		return alPersonsEmails;
	}

}
