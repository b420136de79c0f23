/*
 * Guards each ArchiveServices call in the XFire handler chain. It first checks the caller's IP
 * against an optional list, then takes the login, password and domain out of the request body by
 * position for the operations it knows. It validates them through ArchiveServicesImpl and checks
 * the archive right with Authorization. Returning normally lets the call proceed, and any failed
 * check throws XFireException, which stops it. Operations missing from both name lists are refused
 * outright.
 */
package com.talrarex.services.CUF;

import com.talrarex.util.Authorization;
import com.talrarex.util.Tools;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.codehaus.xfire.MessageContext;
import org.codehaus.xfire.XFireException;
import org.codehaus.xfire.handler.AbstractHandler;
import org.codehaus.xfire.transport.http.XFireServletController;

/**
 * <h3>Klasa służąca do autoryzacji i uwierzytelniania użytkowników wykorzystujących usługi ArchiveServices</h3>
 * 
 * <h4>Klasa służąca do autoryzacji i uwierzytelniania użytkowników 
 * wykorzystujących usługi ArchiveServices.</h4>
 * Weryfikuje:
 * 				<ul><li>adres ip (jeśli ustawiono właściwość allowedIP)</li>
 * 					<li>login, hasło i uprawnienia użytkownika</li>
 * 				</ul>
 * 
 *
 */
public class ArchiveRestrictionHandler extends AbstractHandler {
	
	public static Logger log = Logger.getLogger(ArchiveRestrictionHandler.class);
	
	/**
	 * Metoda weryfikująca IP a także login i hasło. Ponadto dostęp do usług ArchiveServices 
	 * sprawdzany jest pod kątem uprawnień funkcyjnych użytkownika.
	 */
	@SuppressWarnings("unchecked")
	public void invoke(MessageContext ctx) throws Exception {
		final String methodName = "invoke(MessageContext)";
		log.trace("************ " + methodName + " ************");
		
		// The address comes from the current servlet request held by XFireServletController, not
		// from the message context.
		String remoteIp = XFireServletController.getRequest().getRemoteAddr();
		log.info("Proba wywolania metody: " + ctx.getExchange().getOperation().getName() + " z adresu "+remoteIp);
		
		boolean ipOk = false;
        //Sprawdzenie ipOk
        String allowedIP =  (String)ctx.getService().getProperty("allowedIP");
        if( !Tools.isNullOrEmpty( allowedIP ) ){
        	log.info("Weryfikacja adresu IP");
        	String[] allowedIPTab = allowedIP.split(";");        	
        	for( int i = 0; i < allowedIPTab.length; i++ ){        		
        		// Empty entries, as from ";;" or a trailing ";", are skipped; matching is an exact
        		// string comparison, so ranges or masks are not understood.
        		if(!Tools.isNullOrEmpty( allowedIPTab[i]) ){
        			if( remoteIp.equalsIgnoreCase( allowedIPTab[i] ) ){
        				ipOk = true;
    	    			break;
        			}
        		}        		
        	}        	        	    		        	
        } else {
        	log.info("Brak weryfikacji adresu IP");
        	ipOk = true;
        }
		if(!ipOk){
			log.debug("Przerwanie wykonywania metody: " + ctx.getExchange().getOperation().getName() + " z adresu "+remoteIp+". Niewlasciwy adres IP");
			throw new XFireException("Niewłaściwy adres IP.");		
		} else {
			log.debug("IP OK");
		}
		
		String sMethodName = ctx.getExchange().getOperation().getName();
        // The body is the list of call arguments in the order of the IArchiveServices signature,
        // which is what makes the fixed indexes below work.
        ArrayList<Object> aParameters = (ArrayList<Object>)ctx.getExchange().getInMessage().getBody();
		ArchiveServicesImpl pubServ = new ArchiveServicesImpl();
		
		String sLogin = "";
		String sPass = "";
		String sDomain = "";
		int iAuthorizeStat = 0;
		// Every recognised operation is checked against this single right, whatever the operation
		// does.
		String sAuthorizeClassName = "System.Archive.DocClasses";
		
		boolean methodRecognized = false;
		// Names are matched ignoring case but otherwise exactly, so a WithDomain name never
		// matches this list; here login and password are the first two arguments and the domain
		// stays empty.
		if ( sMethodName.equalsIgnoreCase("SaveIndeciesInArchive") ||
			 sMethodName.equalsIgnoreCase("SaveDocumentInArchive") ||
			 sMethodName.equalsIgnoreCase("GetArchiveDocClasses") ||
			 sMethodName.equalsIgnoreCase("GetArchiveDocClassIndecies") ||
			 sMethodName.equalsIgnoreCase("DeleteFile") ||
			 sMethodName.equalsIgnoreCase("DoesDocumentExistInDocClass") ||
			 sMethodName.equalsIgnoreCase("GetVersionForFile") ||
			 sMethodName.equalsIgnoreCase("FindDocuments") ||
			 sMethodName.equalsIgnoreCase("MoveDocumentBetweenDocClasses") ||
			 sMethodName.equalsIgnoreCase("GetDocument") ||
			 sMethodName.equalsIgnoreCase("GetAllDocumentVersions") ||
			 sMethodName.equalsIgnoreCase("UpdateDocumentContent") ||
			 sMethodName.equalsIgnoreCase("SaveAsNewVersion") ) {
			sLogin = (String)aParameters.get(0);
			sPass = (String)aParameters.get(1);
			methodRecognized = true;
		}
		
		// WithDomain variants carry the domain as the third argument.
		if ( sMethodName.equalsIgnoreCase("SaveIndeciesInArchiveWithDomain") ||
			 sMethodName.equalsIgnoreCase("SaveDocumentInArchiveWithDomain") ||
			 sMethodName.equalsIgnoreCase("GetArchiveDocClassesWithDomain") ||
			 sMethodName.equalsIgnoreCase("GetArchiveDocClassIndeciesWithDomain") ||
			 sMethodName.equalsIgnoreCase("DeleteFileWithDomain") ||
			 sMethodName.equalsIgnoreCase("DoesDocumentExistInDocClassWithDomain") ||
			 sMethodName.equalsIgnoreCase("GetVersionForFileWithDomain") ||
			 sMethodName.equalsIgnoreCase("FindDocumentsWithDomain") ||
			 sMethodName.equalsIgnoreCase("MoveDocumentBetweenDocClassesWithDomain") ||
			 sMethodName.equalsIgnoreCase("GetDocumentWithDomain") ||
			 sMethodName.equalsIgnoreCase("GetAllDocumentVersionsWithDomain") ||
			 sMethodName.equalsIgnoreCase("UpdateDocumentContentWithDomain") ||
			 sMethodName.equalsIgnoreCase("SaveAsNewVersionWithDomain") ) {
			sLogin = (String)aParameters.get(0);
			sPass = (String)aParameters.get(1);
			sDomain = (String)aParameters.get(2);
			methodRecognized = true;
		}
		if(methodRecognized) {
			// The plain variants are validated through the same domain-aware call, passing the
			// empty domain.
			boolean bLoginValidate = pubServ.ValidateLoginWithDomain(sLogin, sPass, sDomain);
			if(!bLoginValidate) {
				log.warn("Przerwanie wykonywania metody: " + ctx.getExchange().getOperation().getName() + " z adresu "+remoteIp+". Niepoprawny Login, login:" + sLogin + ", domena:" + sDomain);
				throw new XFireException(String.valueOf("Brak autoryzacji u" +'\u017c' + "ytkownika "+sLogin+
					" w systemie Plus Workflow." +
					System.getProperty("line.separator") +
					"Sprawd" +'\u017a'+ " login i has" +'\u0142'+ "o."));
			} else {
				log.info("LOGIN OK");
				// The user name for the rights check is built from login and domain by
				// ArchiveServicesImpl; only a result of -1 counts as refusal, and any other value
				// lets the call through.
				iAuthorizeStat = Authorization.checkRight(sAuthorizeClassName, pubServ.username(sLogin, sDomain), false, false);
				if(iAuthorizeStat == -1) {			
					log.warn("Przerwanie wykonywania metody: " + ctx.getExchange().getOperation().getName() + " z adresu "+remoteIp+". Brak uprawnie" +'\u0144'+ " do funkcji, AuthorizeStat" +iAuthorizeStat);
					throw new XFireException("U" +'\u017c' + "ytkownik "+sLogin+" nie posiada praw do archiwum systemu Plus Workflow.");
				} else {
					log.info("AUTHORIZE OK");
					return;
				}
			}
		} else {
			// ValidateLogin and ValidateLoginWithDomain are in neither list, so calls to them also
			// end here.
			log.warn("ArchiveServices nie umożliwia wykoniania metody " + sMethodName + ".");
			throw new XFireException("ArchiveServices nie umożliwia wykoniania metody " + sMethodName + ".");
		}
	}
}
