/*
 * Shows the search indexes of one document class after checking that the session user may read it.
 * execute sends requests without a session or username to welcome, takes docclassId from the
 * request or, if absent, from m_sDocclassId, and checks the right
 * system.archive.docclasses.{id}.read. A non-zero result or an SQLException leads to the error
 * view with the no-rights message. Otherwise it loads the indexes through IndeciesAction,
 * translates their names and the class name with I18NCustom, and forwards to
 * showIndeciesForDocClass with them on the request.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.IndexTable;
import com.talrarex.i18n.I18N;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.util.Authorization;

import java.sql.SQLException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Akcja do pobrania i wyświetlenia indeksów dla klasy dokumentów<br>
 * wykorzystywane podczas wyszukiwania dokumentów<br>
 * W polu docclassId przekazane zostanie id klasy dokumentów<br>
 *
 *Akcja przyjmuje docclassId
 */
public class ShowIndexesForArchiveSearchAction extends Action
{
	static public Logger log = Logger.getLogger(ShowIndexesForArchiveSearchAction.class);
	static public Logger securityLog = Logger.getLogger("Security");

	/**
	 * Fallback used only when the request has no docclassId; being a field of the action instance,
	 * it is shared by all requests that instance serves.
	 */
	String m_sDocclassId = null;
	
	public ActionForward execute (ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)
	{
		
		log.debug("******************************ShowIndexesForArchiveSearchAction********************");
		
		HttpSession session = request.getSession(false);
		if(session==null || session.getAttribute("username")==null)
		{
			return mapping.findForward("welcome");
		}
		String username = (String)session.getAttribute("username");
		
		I18N oMessage = new I18N(request);
		
		I18NCustom customi18n = new I18NCustom(request);
		
		String docclassId = request.getParameter("docclassId");
		if( docclassId == null && m_sDocclassId!=null)
			docclassId=m_sDocclassId;
		
		
		// sprawdzanie prawa system.archive.docclasses.{docclassid}.read
		try
		{
			// Only a result of 0 grants access; any other value is refused and logged to the
			// Security logger with the user and the right checked.
			int right = Authorization.checkRight("system.archive.docclasses."+docclassId+".read", username, false, false);
			
			if(right!=0)
			{
				securityLog.warn("Próba dostępu do chronionej klasy dokumentów: użytkownik: "+username+" prawo: "+"system.archive.docclasses."+docclassId+".read");
				
				request.setAttribute("message", oMessage.getString("Brak_uprawnien"));
				return mapping.findForward("showErrorMessage");
				
			}
		}
		catch (SQLException sqlException)
		{
			log.error(sqlException.getLocalizedMessage(), sqlException);
			
			request.setAttribute("message", oMessage.getString("Brak_uprawnien"));
			return mapping.findForward("showErrorMessage");
		}
	
		
		
		IndeciesAction indeciesAction = new IndeciesAction();
		ArrayList<IndexTable> alIndecies = indeciesAction.GetIndecies(request, docclassId);
		
		// tłumaczenie nazw indeksów
		for (IndexTable itable : alIndecies)
		{
			// Index names are replaced in place by their custom translations before the list is
			// put on the request.
			itable.setIndexName(customi18n.getString(itable.getIndexName()));
		}
		
		new DBManagement();
		DocClassTable docClassTable = DBManagement.getDocClass(docclassId);

		request.setAttribute("archiveName",customi18n.getString(docClassTable.getDocClassName()));
		request.setAttribute("alIndecies",alIndecies);
		request.setAttribute("docclassId", docclassId);

		return mapping.findForward("showIndeciesForDocClass");
	}
}
