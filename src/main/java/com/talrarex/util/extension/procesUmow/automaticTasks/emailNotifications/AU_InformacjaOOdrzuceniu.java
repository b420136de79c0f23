/*
 * Workflow tool-agent step that reads the process context, asks getPersonsFromContextMap for
 * recipients and sends each one the same templated mail, then writes the context map back. The
 * template property and subject match those of AP_InformacjaOOdrzuceniu, so both classes send the
 * same message. getPersonsFromContextMap returns an empty list, so no mail is sent on any run. Any
 * exception, from the context load, a send or the write, is logged and swallowed, so the calling
 * activity completes normally.
 */
package com.talrarex.util.extension.procesUmow.automaticTasks.emailNotifications;

import com.talrarex.CUF.util.extension.SendTemplateEmail;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class AU_InformacjaOOdrzuceniu 
{
	/**
	 * Read from the "APInformacjaOOdrzuceniu" engine property once, when the class is first
	 * loaded.
	 */
	public static String sHTMLTemplate = Shark.getInstance().getProperties().getProperty("APInformacjaOOdrzuceniu");
	public static String sEmailSubject = "AP - Informacja O Odrzuceniu";
	
	public static org.apache.log4j.Logger log = Logger.getLogger(AU_InformacjaOOdrzuceniu.class);
	public static void execute(AppParameter processId, AppParameter activityId,
            AppParameter transaction)
            throws Exception
	{
		String sProcessId = (String)processId.the_value;
		try
		{
			log.debug("********************************** Rozpoczynam działanie zadania automatycznego 'AP_Wyslanie Email Po Cofnieciu' ********************************** "); 
			ProcessService processService = ServiceFactory.getProcessService();
			
	        log.debug("********************************** Pobieram mape kontekstowa procesu ********************************** "); 
	        Map<String, Object> processContextMap = processService.getProcessContext(sProcessId);
	        log.debug("********************************** Mapa kontekstowa pobrana poprawnie ********************************** ");
	        
	       
	        // Built per call and shared by all sends; its keys are markers wrapped in "@".
	        HashMap<String, String> emailContentMap = new HashMap<String, String>();
	        emailContentMap.put("@testowy_indeks1@", "Testowa zawartosc indeksu 1");
	        emailContentMap.put("@testowy_indeks2@", "Testowa zawartosc indeksu2");
	        /*****DECLARING LISTS FOR CONTEXT MAP VARIABLES WITH USER NAMES *****/
	        ArrayList<String> usersListForNotification = getPersonsFromContextMap(processContextMap);
	        
	     /*****SENDING EMAIL NOTIFICATION TO ALL PERSONS OD NOTIFICATION LIST*****/
	        
	        log.debug("************** Rozpoczynam dzialanie funkcji przesyłającej powiadomienia e-mail***************"); 
	        
	         // Entries are passed to SendTemplateEmail exactly as listed, with no lookup or empty
	         // check.
	         for (String currentUser : usersListForNotification)
	         {
   	             //Wywolanie funkcji generującej i wysyłającej powiadomienia email
   	             SendTemplateEmail.Send(currentUser, sHTMLTemplate, sEmailSubject, emailContentMap);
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
	 * Builds and returns a new empty list; the context map argument is not read.
	 */
	public static ArrayList<String> getPersonsFromContextMap(Map<String, Object> processContextMap)
	{
		ArrayList<String> alPersonToEmailNotification = new ArrayList<String>();
		
		return alPersonToEmailNotification;
	}
}
