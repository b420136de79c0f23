/*
 * Moves private search views from one user to another. It validates both logins against Shark's
 * user administration and loads the source user's private views. It selects either one view by
 * name or all of them, rewrites each description to end with the source user's real name, and
 * saves the view under the target user through DBManagement. Failures are logged and not thrown,
 * and the elapsed time is logged at the end.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.CUF.util.extension.CUFTools;
import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.util.Tools;

import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;

public class ViewsOwnersManagement {
	
	public static Logger log = Logger.getLogger(ViewsOwnersManagement.class);
	
	/**
	 * sViewName "*" moves every private view; any other value moves the first view whose name
	 * matches ignoring case. A null sViewName fails at compareTo and is logged by the generic
	 * catch.
	 */
	public static void ChangeViewsOwner(String sFromUser, String sToUser, String sViewName)
	{
		log.trace("************ ChangeViewOwner(sFromUser=" + sFromUser + ", sToUser=" + sToUser + ", sViewName=" + sViewName + ") ************");
		long startTime = (new Date()).getTime();
    	
		UserGroupAdministration uga = null;
		DBManagement dbm = new DBManagement();
		// This 21-character postfix plus the source user's real name is appended to each moved
		// view's description.
		String sDescrPostfix = " - widok użytkownika ";
		int iChanged = 0;
		ArrayList<UserSearchViewTable> privateViews = null;
		
		try
		{
			// CUFException marks expected validation failures, which are logged as warnings rather
			// than errors.
			if (Tools.isNullOrEmpty(sFromUser) == true)
			{
				throw new CUFException("Brak loginu uzytkownika, ktoremu zabieramy widok");
			}
			if (Tools.isNullOrEmpty(sToUser) == true)
			{
				throw new CUFException("Brak loginu uzytkownika, ktory otrzymuje widok");
			}
			
			uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
			// sprawdz czy uzytkownicy istnieja
			if (uga.doesUserExist(sFromUser) == false)
			{
				throw new CUFException("Uzytkownik o loginie " + sFromUser + " nie istnieje w systemie");
			}
			if (uga.doesUserExist(sToUser) == false)
			{
				throw new CUFException("Uzytkownik o loginie " + sToUser + " nie istnieje w systemie");
			}
			
			log.info("Przepisywanie widokow z uzytkownika " + sFromUser + " na uzytkownika " + sToUser);
			
			// Only views of type "private" are moved; an empty or null result ends the task with a
			// warning.
			ArrayList<UserSearchViewTable> views = dbm.GetAllUserSearchViewsForUserWithType(sFromUser, "private");
			if (views == null || views.size() == 0)
			{
				throw new CUFException("Uzytkownik o loginie " + sFromUser + " nie posiada zadnych prywatnych widokow");
			}
			
			if (sViewName.compareTo("*") != 0)
			{
				log.info("Przenoszenie widoku o nazwie " + sViewName);
				boolean bFound = false;
				
				for (UserSearchViewTable view : views)
				{
					if (view == null)
					{
						continue;
					}
					
					String sThisViewName = view.getViewName();
					
					if (sThisViewName == null)
					{
						continue;
					}
					
					// Null views and views without a name are skipped, and the first
					// case-insensitive match wins.
					if (sViewName.equalsIgnoreCase(sThisViewName) == true)
					{
						privateViews = new ArrayList<UserSearchViewTable>();
						privateViews.add(view);
						bFound = true;
						log.info("Znaleziono widok o nazwie " + sViewName + " w widokach uzytkownika " + sFromUser);
						break;
					}
				}
				
				if (bFound == false)
				{
					throw new CUFException("Uzytkownik o loginie " + sFromUser + " nie posiada w swoich widokach widoku o nazwie " + sViewName);
				}
			}
			else
			{
				// A copy of the loaded list, so the loop below works on every private view.
				privateViews = new ArrayList<UserSearchViewTable>(views);
				log.info("Przenoszenie wszystkich widokow");
			}
			
			for (UserSearchViewTable privateView : privateViews)
			{
				if (privateView == null)
				{
					continue;
				}
				
				String sThisViewName = privateView.getViewName();
				String sViewDescr = privateView.getViewDescr();
				String sUserRealName = uga.getUserRealName(sFromUser);				
				
				if (sViewDescr == null)
				{
					sViewDescr = "";
				}
				
				//jezeli opis widoku jest juz po poprawce to wytnij go
				if (sViewDescr.contains(sDescrPostfix) == true)
				{
					// Removing a postfix from an earlier transfer stops postfixes from piling up,
					// for example "Reports - widok użytkownika A" becomes "Reports" before the new
					// name is appended.
					int iPostfixPos = sViewDescr.indexOf(sDescrPostfix);
					sViewDescr = sViewDescr.substring(0, iPostfixPos);
				}
				
				{ 
					// uwaga, ponizsze linie sluza temu, aby nie przekroczyc pojemnosci pola w bazie, czyli 255 znakow
					// na ktore sklada sie dlugosc zazwyczaj blednego opisu, dlugosc stalego tekstu i dlugosc nazwy uzytkownika
					if (sViewDescr.length() + sDescrPostfix.length() + sUserRealName.length() > 255)
					{
						// Keeps the final description within 255 characters. For example, a
						// 250-character description, the 21-character postfix and a 10-character
						// name give 281, so iToCut is 26 and the description is cut to 224.
						int iToCut = sViewDescr.length() + sDescrPostfix.length() + sUserRealName.length() - 255;
						// wytnij odpowiednia ilosc znakow z opisu, aby bylo git
						sViewDescr = sViewDescr.substring(0, sViewDescr.length() - iToCut);
					}
				}
				
				sViewDescr = sViewDescr + sDescrPostfix + sUserRealName;
				
				// The same object is changed in place and then saved, so the owner and description
				// change in one update.
				privateView.setUserName(sToUser);
				privateView.setViewDescr(sViewDescr);
				
				long lRes = dbm.changeUserSearchView(privateView);
				// A result of -1 marks a failed update; that view is logged as a warning and left
				// out of iChanged.
				if (lRes != -1)
				{
					iChanged = iChanged + 1;
					log.info("Poprawnie przepisano widok o nazwie " + sThisViewName + 
							" z uzytkownika " + sFromUser + " na uzytkownika " + sToUser);
				}
				else
				{
					log.warn("Wystapil blad podczas przepisywania widoku o nazwie " + sThisViewName + 
							" z uzytkownika " + sFromUser + " na uzytkownika " + sToUser);
				}
			}
			
			log.info("Zakonczono przepisywanie widokow z uzytkownika " + sFromUser + 
					" na uzytkownika " + sToUser + ". Ilosc przepisanych widokow: " + iChanged);
		
		}
		catch (CUFException e) {
			// Validation failures carry readable messages, so only the message is logged.
			log.warn(e.getMessage());
		}
		catch (Exception e) {
			log.error(e.getMessage(),e);
		} 
		
		// Both exception types are caught above, so the duration is logged on every path.
		long stopTime = (new Date()).getTime();
    	log.debug("Czas wykonywania zadania zaplanowanego ChangeViewsOwner: " + CUFTools.plannedTaskDuration((stopTime-startTime)));
		
	}
}
