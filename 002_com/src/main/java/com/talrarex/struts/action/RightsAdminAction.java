/*
 * Shows system-level permissions. execute chooses between a per-permission table and a per-user
 * flat view based on the type parameter. Both builders walk the same fourteen permission keys,
 * each paired with a localized label, inside one Hibernate transaction, and hand the accumulating
 * collection to Tools on every call. The table builder keeps an ArrayList; the flat builder keeps
 * a HashMap that is then turned into a list of SystemProtectionFlat values. A HibernateException
 * rolls the transaction back and is rethrown to the caller.
 */
package com.talrarex.struts.action;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.i18n.I18N;
import com.talrarex.util.SystemProtectionFlat;
import com.talrarex.util.Tools;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Ten akcja wyświetla uprawnienia w systemie
 */
public class RightsAdminAction extends Action
{
	public static Logger log = Logger.getLogger(RightsAdminAction.class);
	
//---> Mechanizm i18n
	private I18N oMessage = new I18N();

	/**
	 * Each Tools call receives the list returned by the previous call, so the fourteen calls must
	 * run in sequence on the same session. Only HibernateException triggers the rollback; other
	 * runtime exceptions leave this method without rolling back.
	 */
	public ArrayList GetSystemRightList()
	{
		ArrayList alSystemProtection = new ArrayList();
		Transaction transaction=null;
		try
		{
			Session session = HibernateUtil.getSession();
			
			// The transaction spans all fourteen lookups and is committed only after every one of
			// them succeeds.
			transaction=session.beginTransaction();
			
			alSystemProtection = Tools.AddRightsToSystemRights(session, "System", oMessage.getString("System"), alSystemProtection);
			alSystemProtection = Tools.AddRightsToSystemRights(session, "System.Admin", oMessage.getString("Administracja"), alSystemProtection);
			alSystemProtection = Tools.AddRightsToSystemRights(session, "System.Archive", oMessage.getString("Archiwum"), alSystemProtection);
			alSystemProtection = Tools.AddRightsToSystemRights(session, "System.Archive.DocClasses", oMessage.getString("Klasy_dokumentow"), alSystemProtection);
			alSystemProtection = Tools.AddRightsToSystemRights(session, "System.Archive.Links", oMessage.getString("Zestawy_dokumentow"), alSystemProtection);
			alSystemProtection = Tools.AddRightsToSystemRights(session, "System.Workflow", oMessage.getString("Obieg_dokumentow"), alSystemProtection);
			alSystemProtection = Tools.AddRightsToSystemRights(session, "System.Workflow.Processes.create", oMessage.getString("Tworzenie_procesow"), alSystemProtection);
			alSystemProtection = Tools.AddRightsToSystemRights(session, "System.Workflow.Tasks", oMessage.getString("Zadania"), alSystemProtection);
			alSystemProtection = Tools.AddRightsToSystemRights(session, "System.Workflow.Processes.view", oMessage.getString("Wyszukiwanie_procesow"), alSystemProtection);
			alSystemProtection = Tools.AddRightsToSystemRights(session, "System.Workflow.Processes.stats", oMessage.getString("Statystyki_procesow"), alSystemProtection);
			alSystemProtection = Tools.AddRightsToSystemRights(session, "System.Workflow.Calendar", oMessage.getString("Kalendarz"), alSystemProtection);
			alSystemProtection = Tools.AddRightsToSystemRights(session, "System.Reports", oMessage.getString("Raporty"), alSystemProtection);
			alSystemProtection = Tools.AddRightsToSystemRights(session, "System.UserAccount", oMessage.getString("Konto_uzytkownika"), alSystemProtection);
			alSystemProtection = Tools.AddRightsToSystemRights(session, "system.plugins", oMessage.getString("Moduly"), alSystemProtection);
			
			transaction.commit();
			return alSystemProtection;
		}
		catch(HibernateException he)
		{
			// The rollback has its own try, so a failing rollback is only logged and the original
			// exception still reaches the caller.
			try
			{
				transaction.rollback();
			}
			catch (HibernateException he1)
			{
				log.error(he1.getMessage(), he1);
			}
			throw he;
		}
	}

	/**
	 * Builds a map whose keys are user names and whose values are SystemProtectionFlat objects,
	 * letting Tools merge every permission into it. The map is turned into a list only after the
	 * commit.
	 */
	public ArrayList GetFlatSystemRightList()
	{
		ArrayList alSystemProtection = new ArrayList();
		HashMap hmUsers = new HashMap();
		Transaction transaction=null;
		try
		{                       
			Session session= HibernateUtil.getSession();
			transaction=session.beginTransaction();
			
			hmUsers = Tools.AddRightsToFlatSystemRights(session, "System", oMessage.getString("System"), hmUsers);
			hmUsers = Tools.AddRightsToFlatSystemRights(session, "System.Admin", oMessage.getString("Administracja"), hmUsers);
			hmUsers = Tools.AddRightsToFlatSystemRights(session, "System.Archive", oMessage.getString("Archiwum"), hmUsers);
			hmUsers = Tools.AddRightsToFlatSystemRights(session, "System.Archive.DocClasses", oMessage.getString("Klasy_dokumentow"), hmUsers);
			hmUsers = Tools.AddRightsToFlatSystemRights(session, "System.Archive.Links", oMessage.getString("Zestawy_dokumentow"), hmUsers);
			hmUsers = Tools.AddRightsToFlatSystemRights(session, "System.Workflow", oMessage.getString("Obieg_dokumentow"), hmUsers);
			hmUsers = Tools.AddRightsToFlatSystemRights(session, "System.Workflow.Processes.create", oMessage.getString("Tworzenie_procesow"), hmUsers);
			hmUsers = Tools.AddRightsToFlatSystemRights(session, "System.Workflow.Tasks", oMessage.getString("Zadania"), hmUsers);
			hmUsers = Tools.AddRightsToFlatSystemRights(session, "System.Workflow.Processes.view", oMessage.getString("Wyszukiwanie_procesow"), hmUsers);
			hmUsers = Tools.AddRightsToFlatSystemRights(session, "System.Workflow.Processes.stats", oMessage.getString("Statystyki_procesow"), hmUsers);
			hmUsers = Tools.AddRightsToFlatSystemRights(session, "System.Workflow.Calendar", oMessage.getString("Kalendarz"), hmUsers);
			hmUsers = Tools.AddRightsToFlatSystemRights(session, "System.Reports", oMessage.getString("Raporty"), hmUsers);
			hmUsers = Tools.AddRightsToFlatSystemRights(session, "System.UserAccount", oMessage.getString("Konto_uzytkownika"), hmUsers);
			hmUsers = Tools.AddRightsToFlatSystemRights(session, "system.plugins", oMessage.getString("Moduly"), hmUsers);
						
			transaction.commit();
		}
		catch(HibernateException he)
		{
			try
			{
				transaction.rollback();
			}
			catch (HibernateException he1)
			{
				log.error(he1.getMessage(), he1);
			}
			throw he;
		}
		// HashMap key order is unspecified, so the list order follows neither insertion nor name.
		// With users a and b, the result can be [b, a].
		Object[] aObj = hmUsers.keySet().toArray();

		for(int y=0;y<aObj.length;y++)
		{
			String sUserName = (String) aObj[y];

			SystemProtectionFlat systemProtectionFlat= (SystemProtectionFlat) hmUsers.get(sUserName);

			alSystemProtection.add(systemProtectionFlat);
		}
		return alSystemProtection;
	}

	/**
	 * Forwards to disconnect without a session username. type "table" fills the table list and
	 * shows showRightsTable. Any other value, including none, fills the flat list; "flat" then
	 * shows showRightsFlat, and everything else shows showRights. A HibernateException from either
	 * builder is not caught here and propagates out of execute.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws BaseException
	{
		log.debug("******************************RightsAdminAction********************");
		// false means a request without a session is sent to disconnect instead of getting a new
		// empty session.
		HttpSession session = request.getSession(false);
		if (session == null || session.getAttribute("username")==null)
		{
			return(mapping.findForward("disconnect"));
    	}
		ArrayList alSystemProtection=null;
		String type = request.getParameter("type");
		if (type != null && type.compareTo("table") == 0)
		{
			alSystemProtection = GetSystemRightList();
			request.setAttribute("alSystemProtection", alSystemProtection);
			return mapping.findForward("showRightsTable");
		}
		else
		{
			alSystemProtection=GetFlatSystemRightList();
			request.setAttribute("alSystemProtection", alSystemProtection);
			if (type != null && type.compareTo("flat") == 0)
			{
				return mapping.findForward("showRightsFlat");
			}
			else
			{
				return mapping.findForward("showRights");
			}
		}
	}
}
