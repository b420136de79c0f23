/*
 * Handles the user-edit form in two modes. With a positionId parameter it only assigns that
 * position and shows the user's positions. Otherwise it updates the user's personal data, may
 * clear or set the password, and may schedule a login rename. A password change needs the editor
 * to hold System.Admin, a target that is not a domain user, and the editor's own session password
 * to re-validate in Shark. The outcome is passed as a message and a type to a new
 * UsersAdminAction, whose execute produces the response.
 */
package com.talrarex.struts.action;

import com.talrarex.database.scheduledTasks.ScheduledTaskCategory;
import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTaskCategoryDAO;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.struts.form.UserDataForm;
import com.talrarex.util.Authorization;
import com.talrarex.util.PositionInfo;
import com.talrarex.util.Tools;
import com.talrarex.util.scheduledTasks.ScheduledTaskService;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.web.util.ServletUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Keeps no state between requests. Each call creates a new UsersAdminAction to carry its result
 * message.
 */
public class ChangeUserAction extends Action {
	
	public static final Logger log = Logger.getLogger(ChangeUserAction.class);
	
    /**
     * Every path except the position branch ends in UsersAdminAction.execute. Any exception inside
     * the try, for example from a missing session, becomes a generic error message instead of
     * propagating.
     */
    @Override
    public ActionForward execute(ActionMapping mapping,
			    ActionForm form,
			    HttpServletRequest request,
			    HttpServletResponse response) throws Exception
    {
        log.trace("******************** ChangeUserAction ********************");
        //obiekt akcji UsersAdminAction
        UsersAdminAction userAdminAction = new UsersAdminAction();
        try{
	    
        //sesja uzytkownika, ktory edytuje uzytkownika -> do uprawnien
	HttpSession session = request.getSession(false);
	
	UserDataForm userData = (UserDataForm)form;
	// okreslenie czy ma zostac skasowane haslo uzytkownika
	boolean clearPassword = Boolean.valueOf(request.getParameter("removePassword"));

	        UserService us = ServiceFactory.getUserService();
	        String username = userData.getUserName();
	        // The submitted name is decoded before lookup, and this decoded name is used for
	        // positions, updates and the rename task.
	        username = Tools.decodeJavaUTF8String(username);
	        User user = us.getUser(username);
	        
	        //*********************************************
	        //Pobranie id stanowiska z requesta
	        String newPositionId = request.getParameter("positionId");
	        // A null result here selects the data-edit path below instead of the position branch.
	        Long pId = ServletUtils.readLong(newPositionId);
			
	        String sMessageType = "success";
	        // This is the default success text. Each later step overwrites message and
	        // sMessageType, so the last step to set them decides what the user sees. For example,
	        // a refused password clear followed by a valid new password is reported as success.
	        String message = MessageHelper.getMessage("Dane_uzytkownika")+" "+username+" "+MessageHelper.getMessage("zostana_zmienione")+".";
	        //*********************************************
	        
	        //*********************************************
	        //Jesli pobrane id nie jest null - obsluga dodawania stanowisk
	        if(pId!=null){
	        	// Position branch: the chosen position is added next to the existing ones, then
	        	// the whole list is reloaded for display.
	        	StructureService ps = ServiceFactory.getStructureService();
	            PositionFinder pf = FinderFactory.getPositionFinder();
	            //dodanie wybranego stanowiska do listy stanowisk uzytkownika bez usuwania poprzednich
	            ps.addPositionToUser(username, pId);
	            //pobranie listy wszystkich stanowisk uzytkownika
	            
	    		I18NCustom customi18n = new I18NCustom(LocaleContextHolder.getLocale());
	    		
	    		List<Position> positions = pf.findByUserName(username, "higherPosition", "organizationalUnit", "roles");
				ArrayList<PositionInfo> positionInfoAList = new ArrayList<PositionInfo>();
				for (Position p : positions) {
					// Names are translated with I18NCustom for the current Spring locale, while
					// symbols are shown as stored, giving labels such as SYM - Translated name.
					String positionNameTMP = customi18n.getString(p.getName());
					String positionSymbolTMP = p.getSymbol();
					
					PositionInfo positionInfo = new PositionInfo();
					positionInfo.setM_sPositionId(p.getId().toString());
					positionInfo.setM_sPositionName(positionSymbolTMP + " - " + positionNameTMP);
					positionInfoAList.add(positionInfo);
				}
	            request.setAttribute("positionInfo", positionInfoAList);
	            // Returns straight to the positions view. Personal data, password and rename
	            // fields from the same submit are ignored, and no message or audit flag is set.
	            return mapping.findForward("showNewUserPositions");
	        }
	        //************************************************
	        
	        //sprawdzenie czy wprowadzony adres email jest poprawny
	        if(!"".equals(userData.getUserEmail()) && !(!"".equals(userData.getUserEmail()) && Tools.isValidEmailAddres(userData.getUserEmail()))){
	        	message = MessageHelper.getMessage("Nieprawidlowy_adres_email")+".";
	        	sMessageType = "error";
	        }else{
	        	String userNumber = userData.getUserNumber();
	        	// A blank number keeps the current one, so the number cannot be cleared from this
	        	// form.
	        	if(StringUtils.isNotBlank(userNumber)) {
	        		user.setNumber(userNumber);
	        	}
		        log.debug("username:"+username);
		        user.setFirstName(userData.getUserFirstName());
		        user.setLastName(userData.getUserLastName());
		        user.setEmail(userData.getUserEmail());
		        // The user is saved before any password or rename check, so later errors do not
		        // undo the name and email change.
		        us.updateUser(user);
		        UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();

		        // A name that contains a slash, such as DOMAIN/user, counts as a domain user
		        // because splitting on "/" gives more than one part.
		        boolean bDomainUser = false;
		        	//sprawdzanie czy uzytkownik nie pochodzi z domeny, jesli tak to nie bedzie mozna zmienic mu hasla
		        	if(username.split("/").length > 1)
		        	{
		        		bDomainUser = true;
		        	}
		        	// zaciagamy haslo wpisane przez uzytkownika
		        	String userNewPassword = userData.getUserPassword();
		        	String userNewPasswordConfirm = userData.getUserConfPassword();
		        	// jesli nalezy wyczyscic haslo
		        	if(clearPassword){
		        		String loggedUserName = (String)session.getAttribute("username");
		        		if (Authorization.checkRight("System.Admin", loggedUserName, false, false)!=0){
		        			message = MessageHelper.getMessage("Nie_posiadasz_uprawnien_do_zmiany_hasla");
		        			sMessageType = "error";
		        		}else if (bDomainUser){
		        			message = MessageHelper.getMessage("Z_tego_poziomu_nie_mozna_zmienic_hasla_uzytkownika_domenowego");
		        			sMessageType = "error";
		        		}else if (!Shark.getInstance().validateUser(loggedUserName, (String)session.getAttribute("password"))){
		        			log.warn("Autoryzacja u\u017cytkownika: "+loggedUserName+" nie powiod\u0142a si\u0119.");
		        			message = MessageHelper.getMessage("Nie_udalo_sie_zmienic_hasla_uzytkownika");
		        			sMessageType = "error";
		        		}else{
		        			// to zmienamy haslo na puste
		        			uga.setPassword(username, "");
		        		}
		        	}
		
		            // Runs when either field has non-blank text, even after removePassword. A
		            // typed password therefore replaces a just-cleared one.
		            if( (userNewPassword!= null && userNewPassword.trim().compareTo("")!=0) || (userNewPasswordConfirm!= null && userNewPasswordConfirm.trim().compareTo("")!=0) )
		            {
		            	//pobieranie nazwy aktualnie zalogowanego uzytkownika
		            	String loggedUserName = (String)session.getAttribute("username");
		            
		            	//sprawdzanie czy zalogowany uzytkownik posiada uprawnienie do modyfikacji hasla
		            	if (Authorization.checkRight("System.Admin", loggedUserName, false, false)!=0){
		            		//jak nie to wyswietlany bedzie komunikat o braku uprawnien
		            		message = MessageHelper.getMessage("Nie_posiadasz_uprawnien_do_zmiany_hasla");
		            		sMessageType = "error";
		            	}else{
		            		//jesli nie jest uzytkownikiem domenowym
		            		if (!bDomainUser){
		            			//jesli w polach hasla mamy takie same hasla... to przejdz
		            			if(userNewPassword.compareTo(userNewPasswordConfirm)==0){
	
		            				// Reached only when both entries are equal exactly as typed.
		            				// The blank check above trims, but that equality test does
		            				// not, so a trailing space makes the entries differ.
		            				try{
		            					String loggedUserPassword = (String)session.getAttribute("password");
		            					//sprawdzenie poprawnosci hasla zalogowanego uzytkownika
		            					boolean validateSuccess = Shark.getInstance().validateUser(loggedUserName, loggedUserPassword);
		            					
		            					if(!validateSuccess){
		            						log.warn("Autoryzacja u\u017cytkownika: "+loggedUserName+" nie powiod\u0142a si\u0119.");
		            						// Thrown to leave the try early. The local catch turns
		            						// it into the generic password-failure message.
		            						throw new Exception(MessageHelper.getMessage("Brak_autoryzacji_uzytkownika"));
		            					}
		            					log.info("Autoryzacja u\u017cytkownika: "+loggedUserName+" powiod\u0142a si\u0119.");
		            					uga.setPassword(username, userNewPassword);
		            					
		            					message = MessageHelper.getMessage("Dane_i_haslo_uzytkownika")+": "+username+" "+MessageHelper.getMessage("zostaly_zmienione");
		            					sMessageType = "success";
		            					log.info(MessageHelper.getMessage("Dane_i_haslo_uzytkownika")+": "+username+" "+MessageHelper.getMessage("zostaly_zmienione_przez_uzytkownika")+": "+loggedUserName);
		            				}
		            				catch(Exception ex){
		            					log.error(ex.getMessage(),ex);
		            					message = MessageHelper.getMessage("Nie_udalo_sie_zmienic_hasla_uzytkownika");
		            					sMessageType = "error";
		            				}
		            			}else{
		            				//jesli hasla nie sa takie same komunikaty o bledzie
		            				message = MessageHelper.getMessage("Nowe_haslo_i_potwierdzenie_hasla_musza_byc_takie_same");
		            				sMessageType = "error";
		            			}
		            		}else{
		            			//jesli uzytkownik jest z domeny komunikat o bledzie
		            			message = MessageHelper.getMessage("Z_tego_poziomu_nie_mozna_zmienic_hasla_uzytkownika_domenowego");
		            			sMessageType = "error";
		            		}
		            	}
		            	
		            }
		        
		        //*********************************************************
		        //zaplanowanie zmiany nazwy uzytkownika w harmonogramie
	            String userNewName = userData.getUserNewName();
	            
	            //sprawdzenie czy wprowadzono cos w pole nazwy i jej potwierdzenia
	            String userConfNewName = userData.getUserConfNewName();
	            // Filling either field starts a rename. The rename is only queued, so the login
	            // stays the same until the task runs.
	            if( !Tools.isNullOrEmpty(userNewName) || !Tools.isNullOrEmpty(userConfNewName) ) {
		        	//sprawdzeie czy wprowadzona nazwa i jej potwierdzenie sa takie same
		        	if(userNewName.compareTo(userConfNewName)==0){
			        		// Only the hour is set, so minutes and seconds come from now. A save
			        		// at 14:37:10 schedules 23:37:10 on the same day.
			        		Calendar calendar = Calendar.getInstance();
			        		//zadanie ma sie wykonac o godzinie 23
			        		calendar.set(Calendar.HOUR_OF_DAY, 23);
			        		//pobieranie kategorii zadania
			        		ScheduledTaskCategory category = ScheduledTaskCategoryDAO.getByName("System");
			        		
			        		//Tworzenie nowego wpisu
			                ScheduledTasksTable task = 
			                	new ScheduledTasksTable(
			                			MessageHelper.getMessage("Zmiana_loginu_uzytkownika")
			    			            , MessageHelper.getMessage("Zaplanowana_zmiana_nazwy_uzytkownika")
			    			            , true
			    			            , "com.talrarex.util.UsersManagement"
			    			            , "ChangeUserLogin"
			    			            , calendar.getTime()
			    			            , null
			    			            , null
			    			            , 86400L*360L*1000L  // co 360 dni
			    			            );
			                // The period given above is 86400L*360L*1000L ms = 31,104,000,000 ms,
			                // which is 360 days. The L suffixes keep the product in long, since it
			                // exceeds the int range.
			                task.setCategory(category);

			                // Tworzenie parametrow metody wywolywanej przez zadanie
			                List<ScheduledTasksParametersTable> params = new ArrayList<ScheduledTasksParametersTable>();
			                // Parameters are positional, with indices 0 to 2 holding the current
			                // login, the new login and the editor's login, all as Strings.
			                params.add(new ScheduledTasksParametersTable(task, String.class.getName(), username, 0));
			                params.add(new ScheduledTasksParametersTable(task, String.class.getName(), userNewName, 1));
			                params.add(new ScheduledTasksParametersTable(task, String.class.getName(), session.getAttribute("username").toString(), 2));

			                // Ustawienie parametrow dla nowego wpisu
			                task.setScheduled_tasks_parameters(params);

			                // Dodanie zadania do harmonogramu
			                ScheduledTaskService.addScheduledTask(task);
		        	}else{
	                    // This only replaces the message. The data saved earlier stays changed.
	                    message = MessageHelper.getMessage("Nowa_nazwa_uzytkownika_i_jej_potwierdzenie_musza_byc_takie_same");
	                    sMessageType = "error";
	                }
                }
		    //*******************************************************************
	        }
	    // auditSuccess is set only when the final message type is success.
	    if(sMessageType.equalsIgnoreCase("success")){
	    	request.setAttribute("auditSuccess", true);
	    }
	    
	    //przekazanie wiadomosci na podstawie ktorej okreslany jest jej typ i tresc
	    userAdminAction.setSMessageType(sMessageType);
	    userAdminAction.setSMessage(message);
	    //oznaczenie, ze wiadomosc pochodzi z zewnetrznej akcji
	    userAdminAction.setBExternal(true);
	    log.debug(userAdminAction.getSMessage());
	    }catch (Exception e) {
	    // Any failure in the try, including a missing user or session, replaces the message with a
	    // generic error. Changes saved before the failure remain.
	    log.error(e.getMessage(), e);
	    //przekazanie wiadomosci informujacej o tym, ze cala operacja sie nie powiodla
	    userAdminAction.setSMessage(MessageHelper.getMessage("Wystapil_blad_podczas_modyfikacji_danych_uzytkownika"));
	    userAdminAction.setSMessageType("error");
	    //oznaczenie, ze wiadomosc pochodzi z zewnetrznej akcji
	    userAdminAction.setBExternal(true);
	    log.debug(userAdminAction.getSMessage());
	    }
	    // Whatever happened above, the resulting page comes from UsersAdminAction run with this
	    // same mapping, form and request.
	    return userAdminAction.execute(mapping, form, request, response);
    }
}
