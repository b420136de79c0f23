package com.talrarex.servlet.extension;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DomainTable;
import com.talrarex.i18n.I18N;
import com.talrarex.security.WorkflowPrincipal;
import com.talrarex.security.authentication.AuthenticationInterceptor;
import com.talrarex.security.authentication.Authenticator;
import com.talrarex.security.authentication.SharkAuthenticator;
import com.valdador.pwfl.license.LicenseVerificator;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Automatyczne logowanie użytkownika rozpoznanego poprzez protokół SPNEGO.
 **/
public class AutoLogin extends HttpServlet {	

	private static final Logger log = Logger.getLogger(AutoLogin.class);
	private static final long serialVersionUID = 1125661622939504556L;
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// GET and POST behave the same.
		doPost(request, response);
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		log.trace("****************************** AutoLogin.doPost ******************************");
        I18N oMessage = new I18N(request);

        String username = request.getRemoteUser();
        
        String validationMsg = LicenseVerificator.validateOnLogin();
        boolean validation = StringUtils.isEmpty(validationMsg);
    	// Passes when the license is valid, or when it is not but the user is "admin".
    	if ( validation || (!validation && username.equals("admin")) ) {
	        
	        if (LicenseVerificator.isNextSessionAllowed()) {	        
		        Principal p = request.getUserPrincipal();
		        log.info("Uzytkownik " + username + " rozpoznany poprzez protokol SPNEGO");
		        
		        // Index 1 holds the realm after the "@", so a principal name without "@" makes the
		        // next line throw.
		        String[] splitterPrincipalName = p.getName().split("@");
		        
		        // z nazwy domeny zostaje tylko czesc przed pierwsza kropka
		        int pos = 0;
		        // For example "CORP.EXAMPLE.COM" becomes "CORP"; a realm with no dot is used
		        // whole.
		        if ((pos = splitterPrincipalName[1].indexOf(".")) != -1) {
		        	splitterPrincipalName[1] = splitterPrincipalName[1].substring(0, pos);
		        }
		
		        DBManagement dbm = new DBManagement();

		        // Matching by stored domain name is tried first, then by the SPNEGO name.
		        DomainTable domainTable = dbm.getDomainByName( splitterPrincipalName[1] );
		        
		        if( domainTable == null ){
		        	domainTable = dbm.getDomainBySpnego( splitterPrincipalName[1] );
		        }
		        
		        if( domainTable == null ){
		        	log.info("Uwierzytelnie SSO NIE powiodło się.");
		        	response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
		        	return;
		        }
		        
		        // The password is left empty because identity comes from the container; the
		        // authenticator gets the SSO login type and the current session.
		        WorkflowPrincipal principal = new WorkflowPrincipal( 
		        		username, 
		        		"", 
		        		domainTable.getId().toString(),
		        		domainTable.getDomainName());
		     
		        Authenticator	authenticator = new SharkAuthenticator(
		        		principal, 
		        		request.getSession(), 
		        		AuthenticationInterceptor.LoginType.SSO );
			    if (authenticator.authenticate()){
			    	
		    		// Same admin allowance as the license check above: success, but with
		    		// license:false and the validation message.
		    		if ( !validation && username.equals("admin") ) {
		    			response.getWriter().write("{success:true, license:false, msg: \"" +  validationMsg + "\" }");
		    		}
		    		else {
				    	response.getWriter().write("{success:true}");
		    		}
			    	
			    	log.info("Uwierzytelnie SSO powiodło się.");
			        request.setAttribute("auditSuccess", true);
			    }
		    	
			    else {
	    			log.info("Uwierzytelnie SSO NIE powiodło się.");
				    response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			    }
	        }
	        		
		    else {
		    	// The session-limit message here is built from translated keys.
		    	String msg = oMessage.getString( "Limit_aktualnie_zalogowanych_uzytkownikow_zostal_osiagniety" ) + ". " + oMessage.getString( "Sprobuj_za_chwile" ) + ".";
		    	response.getWriter().write("{success:false, license:false, msg: \"" + msg + "\" }");
		    	log.warn( "Limit zalogowanych użytkowników wykorzystany." );
		    }
    	}
    		
    	else {
    		// Reached when the license check fails for any user other than "admin".
    		String msg = oMessage.getString( "Wystapil_problem_z_licencja_systemu" ) + ". " + oMessage.getString( "Skontaktuj_sie_z_administratorem_systemu" ) + ".";
            response.getWriter().write("{success:false, license:false, msg: \"" + msg + "\" }");
            log.warn( validationMsg );
    	}
    }
}
