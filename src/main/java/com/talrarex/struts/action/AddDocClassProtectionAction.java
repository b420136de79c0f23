/*
 * Grants a user or group access to one document class, then redisplays that class's protection
 * list. For the "standardProtection" source it first requires the principal to already hold some
 * right under System.Archive.DocClasses. It then writes the chosen level and every lower level as
 * rights named System.Archive.DocClasses.<id>.<level>, adds optional release and printing rights,
 * and may store a condition record built from the form. For "interfaceProtection" it stores only a
 * protector record. A change counter decides whether a success message is set, and the refreshed
 * list, class id and source go back on the request.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassConditionProtectionTable;
import com.talrarex.i18n.I18N;
import com.talrarex.struts.form.ProtectionForm;
import com.talrarex.util.Authorization;
import com.talrarex.util.DocClassProtection;
import com.talrarex.util.DocClassProtectorUtils;
import com.talrarex.util.Tools;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AddDocClassProtectionAction extends Action {

    public static Logger log = Logger
	    .getLogger(AddDocClassProtectionAction.class);

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form,
	    HttpServletRequest request, HttpServletResponse response) {
	
	I18N oMessage = new I18N( request );
	log.debug("******************************AddDocClassProtectionAction********************");
	// getSession(false) never creates a session, so a request without a session, or with one
	// lacking "username", goes to "disconnect".
	HttpSession session = request.getSession(false);

	if (session == null || session.getAttribute("username") == null) {
	    return mapping.findForward("disconnect");
	} 

	ProtectionForm protectionForm = (ProtectionForm) form;
	// Counts the level grants and condition records saved; release and printing grants do not
	// raise it, so on their own they produce no success message.
	int iloscZmienionych = 0;
	String docclassId = request.getParameter("docclassId");
	String protectionSource = request.getParameter("protectionSource");
	// A missing or empty docclassId skips every change, but the list is still reloaded and the
	// page is still forwarded.
	if (docclassId != null && docclassId.compareToIgnoreCase("") != 0) {
	    if (protectionSource.equalsIgnoreCase("standardProtection")
		    && protectionForm.getUserName() != null
		    && protectionForm.getUserName().trim().length() > 0) {

		String isGroup = protectionForm.getIsGroup();
		// new Boolean(String) is true only for "true" in any letter case; null or any other text
		// gives false and treats the name as a user.
		boolean bGroup = new Boolean(isGroup).booleanValue();

		// sprawdzanie czy u¿ytkownik ma joukawiek uprawnienie do klasy  i czy nadana mu moze byc
		// jesli ma joukawiek uprawnienie to moze byc mu nadane
		int nDocClassRight = Authorization
			.CheckRight("System.Archive.DocClasses",
				protectionForm.getUserName(), bGroup, false);

		// A zero result blocks every grant and condition for this request and reports
		// protection.error.override instead.
		if (nDocClassRight != 0) {

		    // The three level checks are independent; a level other than read, modify or delete
		    // adds no level right and leaves the counter alone, but the release, printing and
		    // condition steps still run.
		    if (protectionForm.getRightLevel().compareTo("read") == 0) {
			Authorization.AddRight(
			    		"System.Archive.DocClasses."
			    		+ docclassId + "."
			    		+ protectionForm.getRightLevel(),
					protectionForm.getUserName(), bGroup, true);
			iloscZmienionych++;
		    }

		    if (protectionForm.getRightLevel().compareTo("modify") == 0) {
			Authorization.AddRight(
			    		"System.Archive.DocClasses."
			    		+ docclassId + "."
			    		+ protectionForm.getRightLevel(),
					protectionForm.getUserName(), bGroup, true);
			// przydzielanie rowniez nizszych uprawnien
			Authorization.AddRight("System.Archive.DocClasses."
					+ docclassId + ".read",
					protectionForm.getUserName(), bGroup, true);
			iloscZmienionych++;
		    }

		    // For class id 7 this writes System.Archive.DocClasses.7.delete, then .7.modify and
		    // .7.read, so one delete grant implies the two lower levels.
		    if (protectionForm.getRightLevel().compareTo("delete") == 0) {
			Authorization.AddRight("System.Archive.DocClasses."
					+ docclassId + "."
					+ protectionForm.getRightLevel(),
					protectionForm.getUserName(), bGroup, true);
			// przydzielanie rowniez nizszych uprawnien
			Authorization.AddRight("System.Archive.DocClasses."
					+ docclassId + ".modify",
					protectionForm.getUserName(), bGroup, true);
			Authorization.AddRight("System.Archive.DocClasses."
					+ docclassId + ".read",
					protectionForm.getUserName(), bGroup, true);
			iloscZmienionych++;
		    }

		    if (protectionForm.getAddDocument()) {
			Authorization.AddRight("System.Archive.DocClasses."
					+ docclassId + ".release",
					protectionForm.getUserName(), bGroup, true);
		    }
		    
		    if(protectionForm.getPrintingRight())
		    {
		    	Authorization.addRight("System.Archive.DocClasses."
						+ docclassId + ".printing",
						protectionForm.getUserName(), bGroup);
		    }

		    // This attribute is replaced at the end of execute by a list loaded after any
		    // condition record is saved.
		    ArrayList<DocClassProtection> alDocClassProtection = DocClassProtectorUtils.getUserRightList( request , docclassId, protectionSource ); 
		    request.setAttribute("alDocClassProtection",
			    				alDocClassProtection);
		    
		    Boolean isCondition = protectionForm.getConditionRight();
		    boolean bCondition = isCondition.booleanValue();
		    
		    String conditionType = protectionForm.getConditionType();
		    String indexValues = protectionForm.getIndexValues();
		    String indexId = protectionForm.getIndexId();
		    
		    // compareValues needs an index id, values and an operator accepted by
		    // ChangeDocClassProtectionAction.isAllowedOperator; the two OU types need an index id;
		    // the two process types need nothing more. Any other combination saves no condition
		    // and adds no message.
		    if( bCondition == true 
		    	&& Tools.isNullOrEmpty(conditionType) == false
		    	&& ( ( conditionType.compareTo("compareValues") == 0 && Tools.isNullOrEmpty(indexId) == false && Tools.isNullOrEmpty(indexValues) == false && ChangeDocClassProtectionAction.isAllowedOperator(protectionForm.getVarOperator()))
		    			|| ( conditionType.compareTo("userOuDocuments") == 0 && Tools.isNullOrEmpty(indexId) == false )
		    			|| ( conditionType.compareTo("userSubOuDocuments") == 0 && Tools.isNullOrEmpty(indexId) == false )
		    			|| (conditionType.compareTo("userProcessesDocuments") == 0 )
		    			|| (conditionType.compareTo("userOuProcessesDocuments") == 0 ) )
		      )
		    {
		       String sCondition = null;
		    	
		       if(conditionType.compareTo("compareValues") == 0)
		       {
		    	   // The column name is the index id prefixed with "idx000", e.g. index 12 gives
		    	   // idx00012.
		    	   String sIndexId = "idx000" + protectionForm.getIndexId();
		           String sValue = protectionForm.getIndexValues();
				 
				// For LIKE, each asterisk becomes a SQL % wildcard, so "abc*" is stored as "abc%".
				if (protectionForm.getVarOperator().compareToIgnoreCase("LIKE") == 0) {
					if (sValue.indexOf("*") != -1 || sValue.indexOf("%") != -1) {
						sValue = sValue.replace('*', '%');
					}
				}
				else if (protectionForm.getVarOperator().compareToIgnoreCase( "IN" ) == 0)
	            {
					// Splits on every common line break, with CRLF counted as one break, so each
					// line of the text area becomes one IN value.
					String[] sValueLines = sValue.split("\r\n|[\n\r\u2028\u2029\u0085\f]");
			        StringBuilder sbCondition = new StringBuilder( sIndexId );
			        sbCondition.append( " IN (" );
			        for(String sValueLine : sValueLines )
			        {
			        	// Blank lines are skipped, so values "A", "" and "B" with index 5 give
			        	// idx0005 IN ('A','B').
			        	if( !Tools.isNullOrEmpty( sValueLine ) )
			        	{
			        		sbCondition.append( "'" );
			        		sbCondition.append( sValueLine );
			        		sbCondition.append( "'," );
			        	}
			        }
			       
			        // Drops the trailing comma; if every line was blank nothing was appended, and
			        // the result is idx0005 IN ().
			        if(sbCondition.charAt(sbCondition.length()-1) == ',')
			        {
			        	sbCondition.deleteCharAt(sbCondition.length()-1);
			        }
			        sbCondition.append( ")" );
			        sCondition = sbCondition.toString();
	            	
				}
				 // Reached for every operator except IN, LIKE included: with index 5, operator =
				 // and value X this gives idx0005 = 'X'.
				 if( sCondition == null )
				 {
					 sCondition = sIndexId + " " + protectionForm.getVarOperator() + " '" + sValue + "'";
				 }
		       }
		       else if( conditionType.compareTo("userOuDocuments") == 0 )
		        {
		    	   // The OU condition types store only the column name, while the two process
		    	   // types leave sCondition null.
		    	   String sIndexId = "idx000" + protectionForm.getIndexId();
			       sCondition = sIndexId;
		        }
		       else if( conditionType.compareTo("userSubOuDocuments") == 0 )
		       {
		    	   	String sIndexId = "idx000" + protectionForm.getIndexId();
			       sCondition = sIndexId;
		        }
		     
		       DBManagement dbm = new DBManagement();
		       // The group flag is stored as the text "true" or "false".
		       DocClassConditionProtectionTable docClassConditionProtectionTable = new DocClassConditionProtectionTable
		       ( 	docclassId,
		    	   		protectionForm.getUserName(),
		    	   		String.valueOf(bGroup),
		    	   		conditionType,
		    	   		sCondition);
		       
		       dbm.addDocClassConditionProtection( docClassConditionProtectionTable );
		       iloscZmienionych++;
		    }
		} else {
		    request.setAttribute("messageType", "error");
		    request.setAttribute("message", oMessage.getString("protection.error.override"));
		}
	    }
	    else if(protectionSource.equalsIgnoreCase("interfaceProtection"))
	    {
	    	// This source needs no prior right check; a blank protector saves nothing and leaves
	    	// the counter at zero.
	    	String sProtector = protectionForm.getProtector();
	    	if(Tools.isNullOrEmpty(sProtector) == false )
	    	{
	    		DBManagement dbm = new DBManagement();
			    DocClassConditionProtectionTable docClassConditionProtectionTable = new DocClassConditionProtectionTable
			    ( docclassId,
		    	   		       sProtector );
			
			    dbm.addDocClassConditionProtection( docClassConditionProtectionTable );
			    iloscZmienionych++;
			        
	    	}
	    }
	}
	ArrayList<DocClassProtection> alDocClassProtection = DocClassProtectorUtils.getUserRightList( request , docclassId, protectionSource );

	// With no counted change, no success attribute is set, so an earlier error message, if any,
	// stays on the request.
	if (iloscZmienionych > 0) {
	    request.setAttribute("messageType", "success");
	    request.setAttribute("message", oMessage.getString( "Pomyslnie_zmieniono_uprawnienia_do_klasy_dokumentow" ) );
	    request.setAttribute("auditSuccess", true);
	}
	    
	request.setAttribute("alDocClassProtection", alDocClassProtection);
	request.setAttribute("docclassId", docclassId);
	request.setAttribute("protectionSource", protectionSource);

	return mapping.findForward("showNewDocClassProtections");
    }
}
