/*
 * Sends an acceptance notice from the "AUPowiadomienieOAkceptacjiSzablon" template to users named
 * in the process context and to holders of two roles. getPersonsFromContextMap returns user names,
 * not addresses. These are the split values of "opiniujacy_meryt" and "wlasciciel_projektu_log",
 * followed by the finance-director and secretariat role holders. execute resolves each name
 * through the user finder and mails only names that resolve to a user, then writes the context map
 * back as read. Exceptions are logged and not thrown on, so the activity completes either way.
 */
package com.talrarex.util.extension.procesUmow.automaticTasks.emailNotifications;

import com.talrarex.CUF.util.extension.SendTemplateEmail;
import com.talrarex.util.extension.procesUmow.tools.PUTools;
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

public class AU_PowiadomienieOAkceptacji
{
	/**
	 * Template path from the "AUPowiadomienieOAkceptacjiSzablon" engine property, read once at
	 * class load.
	 */
	public static String sHTMLTemplate = Shark.getInstance().getProperties().getProperty("AUPowiadomienieOAkceptacjiSzablon");
	public static String sEmailSubject = "AP- Powiadomienie o akceptacji";
	
	public static org.apache.log4j.Logger log = Logger.getLogger(AU_PowiadomienieOAkceptacji.class);
	/**
	 * Sends the acceptance notice to the reviewers, project owners and role holders that the helper
	 * names, at their e-mail addresses.
	 */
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
	        
	       
	        // One shared replacement map, keyed by "@"-delimited markers, for every mail.
	        HashMap<String, String> emailContentMap = new HashMap<String, String>();
	        emailContentMap.put("@testowy_indeks1@", "Testowa zawartosc indeksu 1");
	        emailContentMap.put("@testowy_indeks2@", "Testowa zawartosc indeksu2");
	        /*****DECLARING LISTS FOR CONTEXT MAP VARIABLES WITH USER NAMES *****/
	        ArrayList<String> usersListForNotification = getPersonsFromContextMap(processContextMap);
	        
	     /*****SENDING EMAIL NOTIFICATION TO ALL PERSONS OD NOTIFICATION LIST*****/
	        
	        log.debug("************** Rozpoczynam dzialanie funkcji przesyłającej powiadomienia e-mail***************"); 
	         
	         // The helper gives user names; each known user is mailed at the user's address.
	         for (String currentUser : usersListForNotification)
	         {
   	             //Wywolanie funkcji generującej i wysyłającej powiadomienia email
   	             com.valdador.pwfl.administration.user.User user = com.valdador.pwfl.util.FinderFactory.getUserFinder().findByUserName(currentUser);
   	             // Names for which the finder returns null get no mail; an exception inside the
   	             // loop ends it, so later names get none either, and execute's catch logs it.
   	             if (user != null) SendTemplateEmail.Send(user.getEmail(), sHTMLTemplate, sEmailSubject, emailContentMap);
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
	 * Returns user names, not addresses, in order: reviewers, project owners, finance-director
	 * role holders, secretariat role holders. Duplicates stay, so a name in two sources is looked
	 * up and mailed twice.
	 */
	public static ArrayList<String> getPersonsFromContextMap(Map<String, Object> processContextMap)
	{
		ArrayList<String> alPersonToEmailNotification = new ArrayList<String>();
		
		// String.valueOf turns a missing variable into the text "null", which enters the list as
		// one name for execute to look up.
		String sSubstantivePerson = String.valueOf(processContextMap.get("opiniujacy_meryt"));
        String sProjectOwner = String.valueOf(processContextMap.get("wlasciciel_projektu_log"));
        // Values may hold several names joined by ";": "u1;u2" gives ["u1","u2"]; an empty value
        // gives one empty entry, which is kept and looked up like any other.
        String[] sSubstantivePersonArray = sSubstantivePerson.split(";");
        String[] sProjectOwnerArray = sProjectOwner.split(";");
        /*****DECLARING ARRAYS FOR CONTEXT MAP VARIABLES WITH USER NAMES *****/
        ArrayList<String> usersFromSubstansivePersonsArray = new ArrayList<String>();
        ArrayList<String> usersFromProjectOwnerArray = new ArrayList<String>();
        Collections.addAll(usersFromSubstansivePersonsArray, sSubstantivePersonArray);
        Collections.addAll(usersFromProjectOwnerArray, sProjectOwnerArray);
        
        // Role holders from PUTools for the finance-director and secretariat role ids, appended
        // after the names from the context.
        ArrayList<String> usersFromFinanceDepartment = PUTools.getPersonsWithRole("polfarmex", "pu", "proces_umowpudyrektor_finansowy");
        ArrayList<String> usersWithRoleSecretariat = PUTools.getPersonsWithRole("polfarmex", "pu", "proces_umowpusekretariat");
        alPersonToEmailNotification.addAll(usersFromSubstansivePersonsArray);
        alPersonToEmailNotification.addAll(usersFromProjectOwnerArray);
        alPersonToEmailNotification.addAll(usersFromFinanceDepartment);
        alPersonToEmailNotification.addAll(usersWithRoleSecretariat);
		
		return alPersonToEmailNotification;
	}
}
