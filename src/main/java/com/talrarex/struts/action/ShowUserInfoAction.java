/*
 * Shows and updates the logged-in user's own profile through Shark's UserGroupAdministration. The
 * submitted old password is validated on every request. Only when a "change" parameter is present
 * are name and e-mail updated and, if a new password is given, the password is set, all inside one
 * Shark user transaction. That transaction is committed, rolled back on an exception, and released
 * in the finally block. The form is then refilled from Shark with its password fields blanked
 * before forwarding to "showUserInfo"; requests without a logged-in user go to "welcome".
 */
package com.talrarex.struts.action;

import com.talrarex.i18n.I18N;
import com.talrarex.struts.form.UserDataForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.UserTransaction;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;

/**
 * 
 * klasa obsługująca wyświetlanie podstawowych danych użytkownika plus hasło
 *
 */
public class ShowUserInfoAction extends Action 
 {
   public static final Logger log = Logger.getLogger(ShowUserInfoAction.class);
   public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) 
   		throws Exception
          {
		  log.trace("******************** ShowUserInfoAction ********************");
                org.apache.struts.action.ActionForward oResult=null;
                I18N oMessage = new I18N(request);


			HttpSession session = request.getSession(false);

        	if (!(session==null || session.getAttribute("username")==null))
        	{
                    // The mapping must supply a UserDataForm; any other form type makes this cast
                    // throw out of execute.
                    UserDataForm userData = (UserDataForm)form;

                    String username = (String)session.getAttribute("username");
                    
                   
                   

                    // Preset to empty so the page has a message value even when nothing was
                    // changed.
                    request.setAttribute("message","");

            		UserGroupAdministration uga= Shark.getInstance().getAdminInterface().getUserGroupAdministration();

        			String sChange = null;
        			UserTransaction t = null;
        			try
        			{
        				// Runs even for a plain display request. Its result matters only when a
        				// new password is submitted.
        				boolean validateSuccess = Shark.getInstance().validateUser(username,userData.getUserOldPassword());

        				// The transaction is created before the "change" check, so the finally
        				// block releases it for display requests as well.
        				t= Shark.getInstance().createUserTransaction();

        				try{
        					log.debug("try change");
        					sChange = request.getParameter("change");
        					log.debug("change ok:"+sChange);
        				} catch(Exception e){
        					log.debug("change catch",e);
        					// If reading the parameter throws, "" is used, and because it is
        					// non-null it still counts as a change request.
        					sChange = ""; 
        				}

        				if (sChange != null)
        				{
        					log.debug("Zmieniam dane uzytkownika");
        					// Name and e-mail are updated before any password check, so they are
        					// committed even when the password part ends with an error message.
        					uga.updateUser(t, username, userData.getUserFirstName(),
        						userData.getUserLastName(), userData.getUserEmail());

        					if (userData.getUserPassword().compareTo("")!=0)
        					{
        						String domain = (String)session.getAttribute("domain");
        						// A null domain or "plusworkflow" allows a local password change.
        						// Any other domain gets an error message, while the name and
        						// e-mail update still commits.
        						if(domain!=null && domain.compareTo("plusworkflow")!=0){
        							request.setAttribute("message",
        								oMessage.getString("Z_tego_poziomu_nie_mozna_zmienic_hasla_uzytkownika_domenowego"));
        							request.setAttribute("messageType", "error");
    							} else {
    								log.debug("Zmieniam hasło uzytkownika");
	            					if(validateSuccess)
	            					{
	            						log.info("Autoryzacja użytkownika: " + username + " powiodła się.");
		            					// The new password and its confirmation must be exactly
		            					// equal; otherwise nothing is set and an error message is
		            					// shown.
		            					if (userData.getUserPassword().compareTo(userData.getUserConfPassword())==0)
		            					{
		            						uga.setPassword(t,username, userData.getUserPassword());
		            						
		            						// Keeps the session's stored credentials in step with
		            						// the password just set in Shark.
		            						session.setAttribute("username", username);
		            						session.setAttribute("password", userData.getUserPassword());
		            						
		            						
		            						request.setAttribute("message",
		            								oMessage.getString("Dane_i_haslo_uzytkownika_zostaly_zmienione"));
		            						request.setAttribute("messageType", "success");
		            						// Set only when a password change fully succeeds.
		            						request.setAttribute("auditSuccess", true);
		            					}
		            					else
		            					{
		            						request.setAttribute("message",
		            								oMessage.getString("Nowe_haslo_i_potwierdzenia_hasla_musza_byc_takie_same"));
		            						request.setAttribute("messageType", "error");
		            					}
	            					} else {
	            						log.warn("Autoryzacja użytkownika: " + username + " nie powiodła się.");
	            						request.setAttribute("message",
	            								oMessage.getString("Niepoprawne_stare_haslo"));
	            						request.setAttribute("messageType", "error");
	            					}
	        					}
        					}
        					else
        					{
        						// An empty new password together with a filled old password is
        						// treated as a failed password change. When both are empty, the
        						// request is a plain profile update and is reported as successful.
        						if (userData.getUserOldPassword().compareTo("")!=0)
        						{
        							request.setAttribute("message",
        									oMessage.getString("Nowe_haslo_nie_moze_byc_puste"));
        							request.setAttribute("messageType", "error");
                                }
        						else
        						{
        							request.setAttribute("message",
        									oMessage.getString("Dane_uzytkownika_zostaly_zmienione"));
        							request.setAttribute("messageType", "success");
        						}
        					}
        					// Password problems are reported as messages rather than exceptions,
        					// so this commit also runs on those paths and keeps the name and
        					// e-mail update.
        					t.commit();
        				}
        			}
        			catch(Exception ex)
        			{
        				log.error(ex.getMessage(), ex);
        				// The raw exception message is shown to the user.
        				request.setAttribute("message", ex.getMessage());
        				request.setAttribute("messageType", "error");
        				try
        				{
        					// t is rolled back here and released in the finally block; a failure
        					// in either step is only logged.
        					t.rollback();
        				}
        				catch(Exception ex1)
        				{
        					log.error(ex1.getMessage(), ex1);
        				}
        			}
        			finally
        			{
        				try
        				{
        					t.release();
        				}
        				catch(Exception ex)
        				{
        					log.error(ex.getMessage(), ex);
        				}
        			}

        			// The form is refilled from Shark after the transaction ends, so it shows the
        			// stored values whether or not the update succeeded.
        			userData.setUserName(username);
        			userData.setUserFirstName(uga.getUserFirstName(username));
        			userData.setUserLastName(uga.getUserLastName(username));
        			userData.setUserEmail(uga.getUserEMailAddress(username));

        			// All password fields are blanked so no password is sent back to the page.
        			userData.setUserOldPassword("");
        			userData.setUserConfPassword("");
        			userData.setUserPassword("");

        			oResult = mapping.findForward("showUserInfo");
			}
			else
			{
				oResult = mapping.findForward("welcome");
			}
                return oResult;
          }
 }
