/*
 * Logs a user in from the username, password and domainId parameters and writes a JSON object with
 * success, license and msg fields. Any existing session is invalidated and a new one created
 * first. The license is checked next, and only the "admin" account may continue past a license
 * problem; the concurrent session limit follows. The user must then be active in the user service
 * and pass either a Shark authenticator, for one fixed domain id, or an LDAP authenticator for a
 * domain loaded from the database.
 */
package com.talrarex.servlet.authorization;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DomainTable;
import com.talrarex.i18n.I18N;
import com.talrarex.security.WorkflowPrincipal;
import com.talrarex.security.authentication.AuthenticationInterceptor;
import com.talrarex.security.authentication.Authenticator;
import com.talrarex.security.authentication.LdapAuthenticator;
import com.talrarex.security.authentication.SharkAuthenticator;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.license.LicenseVerificator;
import com.valdador.pwfl.license.exceptions.NextSessionNotAllowedException;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class UserAuthorizationServlet extends HttpServlet 
{
	private static final Logger log = Logger.getLogger( UserAuthorizationServlet.class );


/**
 * Process HTTP <code>GET</code> request. 
 */
	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp)	throws ServletException, IOException 
	{
		// GET requests take exactly the POST path.
		doPost(req, resp);
	}

	
/**
 * Process HTTP <code>POST</code> request.
 */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		// The old session is invalidated before a new one is made, so attributes from an earlier
		// login do not reach the session given to the authenticator.
		HttpSession oldSession = request.getSession( false );
		if ( oldSession != null ) {
			oldSession.invalidate();
		}
		HttpSession session = request.getSession();
		I18N oMessage = new I18N(request);
		
		try
		{
			response.setContentType( "application/json" );
            response.setCharacterEncoding( "UTF-8" );
			/* Pobranie parametrow */
			String username = request.getParameter("username");
			String password = request.getParameter("password");
			String sDomain = request.getParameter("domainId");
			
			Authenticator authenticator = null;
			
			WorkflowPrincipal principal = null;
			
			String validationMsg = LicenseVerificator.validateOnLogin();
            boolean validation = StringUtils.isEmpty( validationMsg );
            // True when validation returned a message and the user is not "admin"; the inner test
            // of validation is false whenever the left side holds. A missing username makes equals
            // throw, which ends in the generic error reply.
            if( !validation && ( validation || !username.equals( "admin" ) ) ) {
                String msg = MessageHelper.getMessage( "Wystapil_problem_z_licencja_systemu" ) + ". " + MessageHelper.getMessage( "Skontaktuj_sie_z_administratorem_systemu" ) + ".";
                response.getWriter().write( "{success:false, license:false, msg: \"" + msg + "\" }" );
                log.warn( validationMsg );
            } 
            else {
    			// The session limit is checked before any credentials are looked at.
    			if (LicenseVerificator.isNextSessionAllowed()) {
    	            String userId = username;
    	            // For the fixed domain id the user id is the bare username; otherwise the
    	            // domain row is loaded and the id becomes "domainName/username", e.g.
    	            // "corp/user1", which the active check expects.
    	            if ( "plusworkflow".equals( sDomain ) ) {
    	                principal = new WorkflowPrincipal( username, password );
    	                authenticator = new SharkAuthenticator(principal, session, AuthenticationInterceptor.LoginType.PLUSWORKFLOW );
    	            } 
    	            else {
    	                DBManagement dbManagement = new DBManagement();
    	                DomainTable domainTable = dbManagement.getDomain( sDomain );
    	                principal = new WorkflowPrincipal( username, password, domainTable.getId().toString(), domainTable.getDomainName() );
    	                authenticator = new LdapAuthenticator( principal, session );
    	                userId = domainTable.getDomainName() + "/" + userId;
    	            }
    	            
    	            UserService us = ServiceFactory.getUserService();
    	            
    	            log.debug( "userId: " + userId );
    	            
    	            // Sprawdzenie czy konto uzytkownika jest aktywne
    	            // przekazuj id uzytkownika postaci domena/uzytkownik
    	            if( us.isActive( userId ) && authenticator.authenticate() ) {
    	            	// An "admin" login that passed despite a license problem still succeeds,
    	            	// but the reply carries license:false and the raw validation message.
    	            	if( !validation && username.equals( "admin" ) ) {
    	            		response.getWriter().write( "{success:true, license:false, msg: \"" + validationMsg + "\" }" );
    	            	} 
    	            		else {
    	            				response.getWriter().write( "{success:true}" );
    	            		}
    	            	log.info( "Uwierzytelnienie użytkownika: " + username + " w domenie: " + sDomain + " powiodło się." );
    	       	 	request.setAttribute("auditSuccess", true);
    	            } 
    	            else {
    	                // An inactive account and a failed authentication give the same reply.
    	                String msg = oMessage.getString( "Autoryzacja_zakonczona_niepomyslnie" ) + ".";
    	                response.getWriter().write( "{success:false, license:true, msg: \"" + msg + "\" }" );
    	                log.warn( "Uwierzytelnienie użytkownika: " + username + " w domenie: " + sDomain + " nie powiodło się." );
    	            }
    	        } 
    			else {
    	            // The exception is created only for its translated message and is never
    	            // thrown.
    	            NextSessionNotAllowedException e = new NextSessionNotAllowedException();
    	            response.getWriter().write( "{success:false, license:false, msg: \"" + e.getMessageTranslated() + "\" }" );
    	            log.warn( "Limit zalogowanych użytkowników wykorzystany." );
    			}
            }
		} 
		catch (Exception e) 
		{
			log.error( e.getMessage(), e );
			// Any exception, such as an unknown domain id or an authenticator failure, yields a
			// generic failure reply with no license field.
			response.getWriter().write("{success:false,msg:\"" + oMessage.getString("Nieznany_blad") + "\" }");
		}
	}

	/**
	 * Forms the same user id shape as the login path, but from the raw domainId rather than the
	 * domain name read from the database.
	 */
	private String buildUserId(String username, String sDomain) 
    {
        if ( "plusworkflow".equals( sDomain ) ) 
        {
            return username;
        }
        return sDomain + "/" + username;
    }

}
