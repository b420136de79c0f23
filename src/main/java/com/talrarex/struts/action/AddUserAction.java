/*
 * Creates a user account from the admin form and redisplays the user list. With a valid session it
 * lowercases the user name, then checks license seats, a non-empty name, matching passwords, the
 * e-mail format and an existing group, in that order, recording only the first failure. On success
 * it creates the user through UserService and then assigns any listed positions. A
 * UsersAdminAction helper holds the message across these steps and then supplies the user list and
 * paging values placed on the request. Without a session it forwards to "welcome".
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.i18n.I18N;
import com.talrarex.struts.form.UserDataForm;
import com.talrarex.util.Tools;
import com.talrarex.util.UserInfo;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.license.LicenseAccessor;
import com.valdador.pwfl.license.LicenseVerificator;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.ArrayList;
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

public class AddUserAction extends Action {
    public static Logger log = Logger.getLogger(AddUserAction.class);

    public ActionForward execute(ActionMapping mapping, ActionForm form,
	    HttpServletRequest request, HttpServletResponse response)
	    throws Exception {
	
	log.debug("******************************AddUserAction********************");
	    
	I18N oMessage = new I18N( request );
	
	UserDataForm userData = (UserDataForm) form;

	HttpSession session = request.getSession(false);

	if( session != null
			&& session.getAttribute("username") != null  ) {

	    String sUserName = (String) session.getAttribute("username");
	    
	    new DBManagement();

	    // The helper carries the message text and type through every branch and later loads the
	    // list, so results are set on it rather than directly on the request.
	    UsersAdminAction userAdminAction = new UsersAdminAction();

	    String username = userData.getUserName();
	    String password = userData.getUserPassword();

	    // The account is created and reported under the lowercase name, so "JSmith" becomes
	    // "jsmith".
	    if( username != null){
	    	username = username.toLowerCase();
	    }
	    
	    UserService us = ServiceFactory.getUserService();
	    
	    // The seat check comes before any field check; when no seat is left, the message includes
	    // the maximum user count from LicenseAccessor.
	    if( LicenseVerificator.isNextUserAllowed() )
	    {
	    
	    	if (!username.equals("")) {
	    		if (userData.getUserPassword().equals(userData.getUserConfPassword())) {
	    			// In effect an empty e-mail is accepted, while a non-empty one must pass
	    			// Tools.isValidEmailAddres.
	    			if( !"".equals( userData.getUserEmail() ) &&
	    					( "".equals( userData.getUserEmail() )
	    						|| !Tools.isValidEmailAddres( userData.getUserEmail() ) ) ) {	
	    				userAdminAction.setSMessage(
	    						oMessage.getString("Nieprawidlowy_adres_email") + ".");
	    				userAdminAction.setSMessageType("error");
	    			}
	    			else {
	    				UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
	    				// The group must be given and must exist in the workflow engine's user
	    				// group administration.
	    				if(userData.getUserGroupName() == null || !uga.doesGroupExist(userData.getUserGroupName())){
	    					userAdminAction.setSMessage( 
	    							oMessage.getString("Nalezy_wybrac_grupe_do_ktorej_nalezy_uzytkownik") + ".");
		    				userAdminAction.setSMessageType("error");
	    				}
	    				else {
	    					// Tells apart a failure in createUser from a failure after it, during
	    					// position assignment.
	    					boolean userCreated = false;
	    					try {
	    						//dodawanie pracownika
	    						User user = new User(username, password);
	    						user.setFirstName(userData.getUserFirstName());
	    						user.setLastName(userData.getUserLastName());
	    						user.setEmail(userData.getUserEmail());
	    						// The user number is set only when it is not blank.
	    						if(StringUtils.isNotBlank(userData.getUserNumber())) {
	    							user.setNumber(userData.getUserNumber());
	    						}
	    						us.createUser(user, userData.getUserGroupName());
	    						userCreated = true;
	    					    
	    						//przydzielanie do stanowisk
	    						String userPositionIds = userData.getUserPositionsId();
	    						if(userPositionIds != null && userPositionIds.trim().compareToIgnoreCase( "" ) != 0 ) {
	    							// Position ids are separated by semicolons, so "3;8" becomes
	    							// [3, 8]; an entry that is not a number throws after the user
	    							// already exists and is caught below.
	    							String[] userPositionIdsTab = userPositionIds.split(";");
	    							List<Long> pIds = new ArrayList<Long>();
	    							for(String sPid : userPositionIdsTab){
	    								pIds.add(new Long(sPid));
	    							}
	    							StructureService ps = ServiceFactory.getStructureService();
	    							ps.addPositionsToUser(username, pIds);
	    						}
	    						userAdminAction.
	    						setSMessage(
	    							oMessage.getString("Uzytkownik") + " " + username + " "
			    					+ oMessage.getString("zostal_dodany") + ".");
	    						userAdminAction.setSMessageType("success");
	    						request.setAttribute("successfullyAdded", "true");
	    						request.setAttribute("auditSuccess", true);
	    					
	    					} catch (Exception e) {
	    						log.error(e.getMessage(), e);
	    						// If the user already exists, the message still says the user was
	    						// added, with the exception text appended, and the type is error;
	    						// any exception from createUser is reported as the name already
	    						// existing.
	    						if (userCreated) {
	    							userAdminAction.setSMessage(
	    								oMessage.getString("Uzytkownik") + " " + username + " "
	    								+ oMessage.getString("zostal_dodany") + ". " + e.getMessage());
	    						} else {
	    						userAdminAction.
	    						setSMessage(
	    							oMessage.getString("Uzytkownik") + " " + username + " "
	    							+ oMessage.getString("nie_zostal_dodany_poniewaz_juz_istnieje_w_systemie") + ".");
	    						}
	    						userAdminAction.setSMessageType("error");
	    					}
	    				}
	    			}
	    		}
	    		else { 
	    			userAdminAction.
	    			setSMessage(
	    				oMessage.getString("Podane_hasla_nie_sa_identyczne") + ".");
	    			userAdminAction.setSMessageType("error");
	    		}
	    	}
	    	else {
	    		userAdminAction.
	    		setSMessage(
	    			oMessage.getString("Nazwa_uzytkownika_nie_moze_byc_pusta") + ".");
	    		userAdminAction.setSMessageType("error");
	    	}
	    }
	    else {
	    	userAdminAction.
    		setSMessage(
			oMessage.getString("Licencja_systemu_nie_pozwala_na_liczbe_uzytkownikow_powyzej") + " " + LicenseAccessor.getInstance().getMaxUsers() + ".");
    		userAdminAction.setSMessageType("error");
	    }
	    
		userAdminAction.setBExternal( true );
	    log.debug(userAdminAction.getSMessage());
	    
	    ArrayList<UserInfo> alUserList = userAdminAction.GetUserListFromDB( request, sUserName );

	    
	    request.setAttribute("iMaxPageSize", userAdminAction.sMaxSize);
	    request.setAttribute("iPageSize", userAdminAction.sPageSize);
	    request.setAttribute("messageType", userAdminAction.getSMessageType());
	    request.setAttribute("message", userAdminAction.getSMessage());
	    request.setAttribute("usersInfo", alUserList );

	    return mapping.findForward("showNewUsers");
	}

	// Without a session or username this action goes to "welcome" rather than "disconnect".
	return mapping.findForward("welcome");
    }
}
