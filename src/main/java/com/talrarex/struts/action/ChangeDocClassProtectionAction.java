/*
 * Replaces one user's or group's rights to a single document class and can attach a condition that
 * limits which documents they see. The form's right level is expanded into cumulative rights,
 * where delete also grants modify and read. Optional release and printing rights are added after
 * deleteRight clears the class key. When a condition is requested and its inputs pass validation,
 * a SQL-style condition over an idx000-prefixed index column is built and stored through
 * DocumentProtectionService. The reloaded rights list and a success message then go on the request
 * for the "showNewDocClassProtections" view.
 */
package com.talrarex.struts.action;

import com.talrarex.i18n.I18N;
import com.talrarex.struts.form.ProtectionForm;
import com.talrarex.util.Authorization;
import com.talrarex.util.DocClassProtection;
import com.talrarex.util.DocClassProtectorUtils;
import com.talrarex.util.Tools;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentProtection;
import com.valdador.pwfl.archive.DocumentProtectionService;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
* Akcja modyfikujaca uprawnienia uzytkownika
* Przed edycja podane uprawnienia zostaja usuniete, a nastepnie dodawane jest wybrane uprawnienie
*/
public class ChangeDocClassProtectionAction extends Action
{
 //klasa do logowania
	public static Logger log = Logger.getLogger(ChangeDocClassProtectionAction.class);
	
    /**
     * Once a session exists this always forwards to showNewDocClassProtections. When docclassId is
     * missing or empty, nothing is changed and no list or message is put on the request.
     */
    public ActionForward execute(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response
            )
    {
        log.debug("******************************ChangeDocClassProtectionAction********************");
        
        HttpSession session = request.getSession(false);
        if(session== null || session.getAttribute("username")==null){
            return mapping.findForward("disconnect");
        }
        // The cast requires the mapping to bind ProtectionForm to this action.
        ProtectionForm protectionForm = (ProtectionForm)form;
        String docclassId = request.getParameter("docclassId");
        
        String protectionSource = request.getParameter("protectionSource");
        // Defaults to standardProtection. The value is used for the rights-list lookup and is also
        // sent back to the view, so the page keeps the same source.
        if(StringUtils.isEmpty(protectionSource)) protectionSource = "standardProtection";
        
        if (docclassId != null && docclassId.compareToIgnoreCase("")!=0)
        {
			String userId = protectionForm.getUserName();
			String isGroup = protectionForm.getIsGroup();
			// new Boolean(String) is true only for "true" in any letter case. Null or any other
			// text makes the target a single user rather than a group.
			boolean bGroup = new Boolean(isGroup).booleanValue();
			//usuwanie wszystkich uprawnien do klasy dokumentow przed zmiana
	        Authorization.deleteRight("System.Archive.DocClasses."+docclassId, userId, bGroup);
			//Dodawanie zmienionego prawa
	        if( protectionForm.getRightLevel().compareTo("read")==0)
	        {
                // The right key is the class prefix plus the level. For example, class 42 with
                // level read gives System.Archive.DocClasses.42.read.
                Authorization.AddRight("System.Archive.DocClasses."+docclassId+"."+protectionForm.getRightLevel(), protectionForm.getUserName(), bGroup, true);
	        }
	        if( protectionForm.getRightLevel().compareTo("modify")==0)
	        {
	        	// Levels are cumulative: modify also grants read, and delete below grants modify
	        	// and read. A level outside read, modify and delete adds no level right at all.
	        	Authorization.AddRight("System.Archive.DocClasses."+docclassId+"."+protectionForm.getRightLevel(), protectionForm.getUserName(), bGroup, true);
	        	Authorization.AddRight("System.Archive.DocClasses."+docclassId+".read", protectionForm.getUserName(), bGroup, true);
	        }
	        if( protectionForm.getRightLevel().compareTo("delete")==0)
	        {
	    		Authorization.AddRight("System.Archive.DocClasses."+docclassId+"."+protectionForm.getRightLevel(), protectionForm.getUserName(), bGroup, true);
	    		Authorization.AddRight("System.Archive.DocClasses."+docclassId+".modify", protectionForm.getUserName(), bGroup, true);
	    		Authorization.AddRight("System.Archive.DocClasses."+docclassId+".read", protectionForm.getUserName(), bGroup, true);
	        }
	        // release is granted independently of the chosen level.
	        if( protectionForm.getAddDocument() )
	        {
	    		Authorization.AddRight("System.Archive.DocClasses."+docclassId+".release", protectionForm.getUserName(), bGroup, true);
	        }
	        // getPrintingRight returns a Boolean that may be null, and null counts as not
	        // selected.
	        if( protectionForm.getPrintingRight()!= null && protectionForm.getPrintingRight())
	        {
	    		Authorization.AddRight("System.Archive.DocClasses."+docclassId+".printing", protectionForm.getUserName(), bGroup, true);
	        }
	        //warunek na prawo wraz z wartoscia indeksu do przeszukania dokumentow.
	        Boolean isCondition = protectionForm.getConditionRight();
	        boolean bCondition = isCondition.booleanValue();
	        String conditionType = protectionForm.getConditionType();
	        String indexValues = protectionForm.getIndexValues();
	        String indexId = protectionForm.getIndexId();
	        //jesli zaznaczono 'z warunkiem', a nie podano wymaganych dla typu warunku wartosci
	        //(conditionType, indexId lub indexValues) => ochrona nie jest tworzona.
	        if(bCondition && !Tools.isNullOrEmpty(conditionType) && (Tools.isNullOrEmpty(indexId) || StringUtils.isNumeric(indexId)) && ((conditionType.compareTo("compareValues")==0 && !Tools.isNullOrEmpty(indexId) && !Tools.isNullOrEmpty(indexValues) && isAllowedOperator(protectionForm.getVarOperator()))
	        		|| (conditionType.compareTo("userOuDocuments")==0 && !Tools.isNullOrEmpty(indexId))
	        		|| (conditionType.compareTo("userSubOuDocuments")==0 && !Tools.isNullOrEmpty(indexId))
	        		|| conditionType.compareTo("userProcessesDocuments")==0
	        		|| conditionType.compareTo("userOuProcessesDocuments")==0)){
	        	// Reached only when a condition type is set, indexId is empty or all digits, and
	        	// the type's own inputs are present. compareValues needs indexId, values and an
	        	// operator accepted by isAllowedOperator. The two OU types need indexId, and the
	        	// two process types need nothing. For the process types sCondition stays null.
	        	String sCondition = null;
	        	if(conditionType.compareTo("compareValues")==0){
	        		// The column name is "idx000" followed by the id as typed. For example,
	        		// indexId 12 gives idx00012 and indexId 5 gives idx0005.
	        		String sIndexId = "idx000"+protectionForm.getIndexId();
					// Single quotes are doubled so the value stays inside the quoted literal, e.g.
					// O'Brien becomes O''Brien.
					String sValue = escapeSqlLiteral(protectionForm.getIndexValues());
					if(protectionForm.getVarOperator().compareToIgnoreCase("LIKE")==0){
						// For LIKE, * works as a wildcard alongside %, e.g. AB* becomes AB%.
						if ((sValue.indexOf("*")!= -1)||(sValue.indexOf("%")!= -1)){
							sValue = sValue.replace('*', '%');
						}
					}else if(protectionForm.getVarOperator().compareToIgnoreCase("IN")==0){
						// IN takes one value per line. The split accepts CRLF, a lone CR or LF,
						// and the Unicode line, paragraph, next-line and form-feed breaks. Each
						// line is escaped separately, and blank lines are skipped.
						String[] sValueLines = protectionForm.getIndexValues().split("\r\n|[\n\r\u2028\u2029\u0085\f]");
						StringBuilder sbCondition = new StringBuilder(sIndexId);
						sbCondition.append(" IN (");
						for(String sValueLine : sValueLines){
							if (!Tools.isNullOrEmpty(sValueLine)){
								sbCondition.append("'");
								sbCondition.append(escapeSqlLiteral(sValueLine));
								sbCondition.append("',");
							}
						}
						// Drops the comma after the last value, so lines A and B give idx0003 IN
						// ('A','B'). If every line is blank the result is idx0003 IN ().
						if (sbCondition.charAt(sbCondition.length()-1)==',') sbCondition.deleteCharAt(sbCondition.length()-1);
						sbCondition.append(")");
						sCondition = sbCondition.toString();
					}
					// LIKE and the comparison operators produce column, operator and one quoted
					// value, e.g. idx0005 >= '100'. The operator is inserted as typed, including
					// any spaces that isAllowedOperator lets through.
					if (sCondition == null) sCondition = sIndexId+" "+protectionForm.getVarOperator()+" '"+sValue+"'";
	        	}else if(conditionType.compareTo("userOuDocuments")==0){
	        		String sIndexId = "idx000"+protectionForm.getIndexId();
	        		// For the OU types the condition holds only the column name, and the stored
	        		// condition type says how it is applied.
	        		sCondition = sIndexId;
	        	}else if(conditionType.compareTo("userSubOuDocuments")==0){
	        		String sIndexId = "idx000"+protectionForm.getIndexId();
	        		sCondition = sIndexId;
	        	}
				DocumentProtection dp = new DocumentProtection();
				// docclassId is parsed only here, so a non-numeric id throws NumberFormatException
				// after the rights above have already been changed.
				Long dcId = Long.valueOf(docclassId);
				dp.setDocumentClass(new DocumentClass(dcId));
				dp.setCondition(sCondition);
				dp.setConditionType(conditionType);
				dp.setIsGroup(bGroup);
				dp.setUserId(protectionForm.getUserName());
				// The protection service is fetched from the Spring context, while Authorization
				// is called statically.
				DocumentProtectionService dps = SpringContext.getBean(DocumentProtectionService.class);
				dps.createDocumentProtection(dp);
	        }
	        // Reloaded after all changes so the page shows the rights as they are now stored.
	        ArrayList<DocClassProtection> alDocClassProtection = DocClassProtectorUtils.getUserRightList(request, docclassId, protectionSource);
			I18N oMessage = new I18N(request);
			String message = oMessage.getString("Pomyslnie_zmieniono_uprawnienia_do_klasy_dokumentow");
			request.setAttribute("messageType", "success");
			request.setAttribute("auditSuccess", true);
			request.setAttribute("alDocClassProtection", alDocClassProtection);
			request.setAttribute("protectionSource", protectionSource);
			request.setAttribute("message", message);
		}           
        return mapping.findForward("showNewDocClassProtections");
    }

    /**
     * Doubles every single quote, and null stays null.
     */
    private static String escapeSqlLiteral(String value)
    {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Accepts LIKE or IN in any case, or one or two characters from < > = ! with optional
     * surrounding whitespace, such as <=, <> or " = ". matches() tests the whole string, so <<= or
     * LIKE2 is rejected.
     */
    static boolean isAllowedOperator(String op)
    {
        return op != null && (op.equalsIgnoreCase("LIKE") || op.equalsIgnoreCase("IN") || op.matches("\\s*[<>=!]{1,2}\\s*"));
    }
}
