/*
 * Saves a new delegation, which hands one user's work in a process and participant to a substitute
 * for a date range, and then re-renders the delegation list. Dates from the form are widened to
 * whole days and parsed to milliseconds, and the substitute and range are validated. An optional
 * class named by the Shark property Delegation.CustomClass may restrict which users can be chosen.
 * The row is stored through DBManagement, and after a successful insert an optional
 * AfterAddDelegation hook from the Shark properties runs. Every path with a logged-in session ends
 * on showNewDelegations with a message and messageType.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.UserDelegationsTable;
import com.talrarex.i18n.I18N;
import com.talrarex.struts.form.UserDelegationForm;
import com.talrarex.util.Tools;
import com.talrarex.util.classLoader.PlusClassLoader;
import com.talrarex.util.delegation.DelegationUsers;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.workflow.support.AfterAddDelegation;

import java.util.ArrayList;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.Shark;

public class AddDelegationAction extends Action
{
	Logger log = Logger.getLogger(AddDelegationAction.class);
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		 I18N oMessage = new I18N(request);
		 
		 //zapisuje dane o zastepstwie
		 UserDelegationForm userDelegationForm = (UserDelegationForm) form;
		 HttpSession session = request.getSession(false);
		 if(session!=null && session.getAttribute("username")!=null)
		 {
			// Zero means the date was left empty; it is stored as 0 and skips the range check
			// below.
			long startDate = 0;
			long finishDate = 0;
			String message = "";
			try
			{
				//zamieniamy format daty 
				if(userDelegationForm!=null && userDelegationForm.getStartDate()!=null)
				{
					  if(userDelegationForm.getStartDate().compareTo("")!=0)
					  {
						  String sDateStart = Tools.FormatDateString(userDelegationForm.getStartDate());
						  // The start is moved to the beginning of its day and the finish, below,
						  // to its last second, so a one-day delegation covers the whole day.
						  sDateStart += " 00:00";
						  // Date.parse throws IllegalArgumentException on text it cannot read, and
						  // the catch at the end turns that into the invalid date format message.
						  startDate = Date.parse(sDateStart);
					  }
					  if(userDelegationForm.getFinishDate().compareTo("")!=0)
					  {
						  String sFinishDate = Tools.FormatDateString(userDelegationForm.getFinishDate());
						  sFinishDate += " 23:59:59";
						  finishDate = Date.parse(sFinishDate);
					  }
				}
				//sprawdzamy czy wybrano zastepce
				if (StringUtils.isEmpty(userDelegationForm.getDelegatedUserName())) {
				    message = MessageHelper.getMessage("Nie_wybrano_zastepcy") + ".";
				} else if (startDate > 0 && finishDate > 0
							&& (finishDate < startDate || finishDate < System.currentTimeMillis())) {
				    // Set when both dates are given and the finish precedes the start or already
				    // lies in the past; for example, a start of today 00:00 with a finish of
				    // yesterday 23:59:59 is rejected.
				    message = oMessage.getString("Podany_zakres_dat_jest_nieprawidlowy");
				}
				
				// A validation failure returns at once with the list reloaded, so nothing is
				// stored.
				if (!StringUtils.isEmpty(message)) { // wystąpił błąd
				    request.setAttribute("messageType", "error");
				    request.setAttribute("message", message);
				    UserDelegationsAction userDelegationsAction = new UserDelegationsAction();
					ArrayList alDelegations = userDelegationsAction.GetUsersDelegations(request);
					request.setAttribute("alDelegations", alDelegations);
					return mapping.findForward("showNewDelegations");
				}
				// dodajemy zastępstwo
				Boolean delegatedUserValid = true;
				// Optional class that lists which users the delegating user may pick; when it is
				// unset, any substitute is accepted.
				String className = Shark.getInstance().getProperties().getProperty("Delegation.CustomClass");
				if(!Tools.isNullOrEmpty(className))
	            {
					ArrayList<String> userList = null;
					DelegationUsers delegationUsers = null;
					PlusClassLoader plusClassLoader = new PlusClassLoader();
					try {
						Class<DelegationUsers> classDU = (Class<DelegationUsers>) plusClassLoader.loadClass(className);
						// If the class cannot be loaded or instantiated, the substitute is marked
						// invalid, so the delegation is refused instead of being allowed
						// unchecked.
						delegationUsers = classDU.newInstance();
					} catch (Exception e) {
						log.error("Nie udało się wczytać klasy \""+className+"\" Shark.conf - Delegation.CustomClass",e);
						delegatedUserValid = false;
					}
					
	    			if (delegationUsers != null) {
	    				userList = delegationUsers.getUsersList(userDelegationForm.getUsernameId());
	    				// A null list means no restriction; otherwise the chosen substitute must
	    				// appear in it.
	    				if(userList == null) {
	    					delegatedUserValid = true;
	    				} else {
	    					if (userList.contains(userDelegationForm.getDelegatedUserName())) {
	    						delegatedUserValid = true;
	    					} else {
	    						delegatedUserValid = false;
	    						log.warn("Próbowano nadać zastępstwo niepoprawnemu użytkownikowi.");
	    					}
	    				}
	    			}
	            }
				if (delegatedUserValid) {
				    // Stored with id 0 and active flag "TRUE"; the assigned id is the value
				    // returned by addUsersDelegation.
				    UserDelegationsTable userDelegationsTable = new UserDelegationsTable(
				              new Long(0),
				              userDelegationForm.getProcessName(),
				              userDelegationForm.getParticipantName(),
				              userDelegationForm.getUsernameId(),
				              userDelegationForm.getDelegatedUserName(),
				              new Long(startDate),
				              new Long(finishDate),
				              "TRUE" );		  
				              
					DBManagement dbm = new DBManagement();
					long lId = dbm.addUsersDelegation(userDelegationsTable);
					// A return of -1 means the insert was refused, which is reported to the user
					// as an overlap with an existing delegation.
					if (lId != -1) {
					    message = oMessage.getString("Dodano_zastepstwo");
					    request.setAttribute("messageType", "success");
					    request.setAttribute("auditSuccess", true);
					    // The new id is passed to auditing as userDelegationId=<id>.
					    request.setAttribute("auditExtraParam", "userDelegationId="+lId);
					    
					    // Runs only after a successful insert; its failures are logged inside and
					    // never remove the stored delegation.
					    executeAdditionalActions(userDelegationsTable);
					}
					else {
						message = oMessage.getString("Nie_udalo_sie_dodac_zastepstwa") 
								+ ": " + oMessage.getString("user.delegation.overlap");
					    request.setAttribute("messageType", "error");
					}	
				} else {
					message = oMessage.getString("Nie_udalo_sie_dodac_zastepstwa");
				    request.setAttribute("messageType", "error");
				}
				request.setAttribute("message", message);
			}catch(IllegalArgumentException e){
				log.warn("Podano nieprawidłową datę zastępstwa, podane daty to: ");
				log.warn("Start date: " + userDelegationForm.getStartDate());
				log.warn("Finish date: " + userDelegationForm.getFinishDate());
				message = oMessage.getString("Nieprawidlowy_format_daty");
				request.setAttribute("message", message);
				request.setAttribute("messageType", "error");
			}
			//i wyświetlamy listę zastępstw
			UserDelegationsAction userDelegationsAction = new UserDelegationsAction();
			ArrayList alDelegations = userDelegationsAction.GetUsersDelegations(request);
			request.setAttribute("alDelegations", alDelegations);
			return mapping.findForward("showNewDelegations");
		}
		else
		{
			return mapping.findForward("welcome");
		}
	}
	
	
	/**
	 * Metoda sprawdza czy zdefiniowano actiony w sharkconfigu i je wykonuje
	 * 
	 * @param userDelegationsTable dodane zastepstwo
	 */
	private void executeAdditionalActions(UserDelegationsTable userDelegationsTable) {
		String afterAddDelegation = Shark.getInstance().getProperties().getProperty("AfterAddDelegation");
		try {
			if(!StringUtils.isEmpty(afterAddDelegation)){
				Class<?> cls = Class.forName(afterAddDelegation);
				// The configured class must implement AfterAddDelegation and be instantiable
				// through newInstance; otherwise only an error is logged.
				if (AfterAddDelegation.class.isAssignableFrom(cls)) {
					AfterAddDelegation aad = (AfterAddDelegation) cls.newInstance();
					aad.execute(userDelegationsTable);
				} else {
					log.error("Klasa "+afterAddDelegation+" nie implementuje interfejsu AfterAddDelegation");
				}
			}
		} catch (ClassNotFoundException  e){
			log.error("Klasa "+afterAddDelegation+" została zdefiniowana w sharku, ale brak jej w systemie.");
			log.error(e.getMessage(),e);
		} catch (InstantiationException e1) {
			log.error(e1.getMessage(),e1);
		} catch (IllegalAccessException e1) {
			log.error(e1.getMessage(),e1);
		}

	}
}
