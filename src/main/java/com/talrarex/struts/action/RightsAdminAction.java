/*
 * Builds the system-level right entries for the rights administration screen and decides who may
 * open that screen. The two list methods each open a Hibernate session and transaction, then call
 * a Tools helper once per right node from RightTreeBuilder, passing a translated label and the
 * accumulator returned by the previous call. Three nodes (process statistics, user account, views)
 * are included only when their system parameter is true. One method returns the accumulated list
 * directly; the other fills a map and then copies its values into a list. execute does not use
 * either list: it only checks the session and admin status and picks a forward.
 */
package com.talrarex.struts.action;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.i18n.I18N;
import com.talrarex.util.Authorization;
import com.talrarex.util.SystemProtectionFlat;
import com.talrarex.util.Tools;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import lombok.extern.slf4j.Slf4j;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;

@Slf4j
public class RightsAdminAction extends Action {
	/**
	 * Supplies the display label for each right node through getString; one instance is shared by
	 * both list methods.
	 */
	private final I18N oMessage = new I18N();

	/**
	 * Each helper call receives the current list and its result replaces alSystemProtection, so
	 * whatever list the helper returns carries forward to the next node. The nodes are passed in a
	 * fixed order: system, admin, archive and its children, workflow and its children, reports,
	 * user account, plugins, views, then the dashboard flag.
	 */
	public ArrayList GetSystemRightList() {
		ArrayList alSystemProtection = new ArrayList();
		Transaction transaction = null;
		try {
			final Session session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			alSystemProtection = Tools.AddRightsToSystemRights(session,
					RightTreeBuilder.builder().system().build(),
					oMessage.getString("System"), alSystemProtection);
			alSystemProtection = Tools.AddRightsToSystemRights(session,
					RightTreeBuilder.builder().system().admin().build(),
					oMessage.getString("Administracja"), alSystemProtection);
			alSystemProtection = Tools.AddRightsToSystemRights(session,
					RightTreeBuilder.builder().system().archive().build(),
					oMessage.getString("Archiwum"), alSystemProtection);
			alSystemProtection = Tools.AddRightsToSystemRights(session,
					RightTreeBuilder.builder().system().archive().docClasses().build(),
					oMessage.getString("Klasy_dokumentow"), alSystemProtection);
			alSystemProtection = Tools.AddRightsToSystemRights(session,
					RightTreeBuilder.builder().system().archive().links().build(),
					oMessage.getString("Zestawy_dokumentow"), alSystemProtection);
			alSystemProtection = Tools.AddRightsToSystemRights(session,
					RightTreeBuilder.builder().system().workflow().build(),
					oMessage.getString("Obieg_dokumentow"), alSystemProtection);
			alSystemProtection = Tools.AddRightsToSystemRights(session,
					RightTreeBuilder.builder().system().workflow().processes().create().build(),
					oMessage.getString("Tworzenie_procesow"), alSystemProtection);
			alSystemProtection = Tools.AddRightsToSystemRights(session,
					RightTreeBuilder.builder().system().workflow().processes().view().build(),
					oMessage.getString("Wyszukiwanie_procesow"), alSystemProtection);
			// When SHOW_STATISTICS is false, no statistics node is passed, so the list holds no
			// entry for it.
			if (SystemProperties.getBoolean(DefinedSystemParameter.SHOW_STATISTICS)) {
				alSystemProtection = Tools.AddRightsToSystemRights(session,
						RightTreeBuilder.builder().system().workflow().processes().stats().build(),
						oMessage.getString("Statystyki_procesow"), alSystemProtection);
			}
			alSystemProtection = Tools.AddRightsToSystemRights(session,
					RightTreeBuilder.builder().system().workflow().processes().history().build(),
					oMessage.getString("History"), alSystemProtection);
			alSystemProtection = Tools.AddRightsToSystemRights(session,
					RightTreeBuilder.builder().system().workflow().calendar().build(),
					oMessage.getString("Kalendarz"), alSystemProtection);
			alSystemProtection = Tools.AddRightsToSystemRights(session,
					RightTreeBuilder.builder().system().reports().build(),
					oMessage.getString("Raporty"), alSystemProtection);
			// The user account right is offered only when OPTIONAL_USER_ACCOUNT_RIGHT is enabled.
			if (SystemProperties.getBoolean(DefinedSystemParameter.OPTIONAL_USER_ACCOUNT_RIGHT)) {
				alSystemProtection = Tools.AddRightsToSystemRights(session,
						RightTreeBuilder.builder().system().userAccount().build(),
						oMessage.getString("Konto_uzytkownika"), alSystemProtection);
			}
			alSystemProtection = Tools.AddRightsToSystemRights(session,
					RightTreeBuilder.builder().system().plugins().build(),
					oMessage.getString("Moduly"), alSystemProtection);
			// The views right is offered only when OPTIONAL_VIEWS_RIGHT is enabled.
			if (SystemProperties.getBoolean(DefinedSystemParameter.OPTIONAL_VIEWS_RIGHT)) {
				alSystemProtection = Tools.AddRightsToSystemRights(session,
						RightTreeBuilder.builder().system().views().build(),
						oMessage.getString("Widoki"), alSystemProtection);
			}
			// Unlike the other nodes, this one is built from the builder root rather than under
			// system().
			alSystemProtection = Tools.AddRightsToSystemRights(session,
					RightTreeBuilder.builder().hideSystemDashboard().build(),
					oMessage.getString("Ukryj_pulpit_systemowy"), alSystemProtection);

			// Commit comes after every node is added; on a HibernateException the catch rolls
			// back, only logs a failed rollback, and rethrows the original exception, so callers
			// see the first error rather than the rollback error.
			transaction.commit();
			return alSystemProtection;
		}
		catch (HibernateException he) {
			try { transaction.rollback(); }
			catch (HibernateException he1) { log.error(he1.getMessage(), he1); }
			throw he;
		}
	}

	/**
	 * Passes the same nodes in the same order, under the same three parameter conditions as
	 * GetSystemRightList, but through AddRightsToFlatSystemRights with a map accumulator whose
	 * returned map replaces hmUsers after each call.
	 */
	public ArrayList GetFlatSystemRightList() {
		ArrayList alSystemProtection = new ArrayList();
		HashMap hmUsers = new HashMap();
		Transaction transaction = null;
		try {
			final Session session = HibernateUtil.getSession();
			transaction = session.beginTransaction();
			hmUsers = Tools.AddRightsToFlatSystemRights(session,
					RightTreeBuilder.builder().system().build(),
					oMessage.getString("System"), hmUsers);
			hmUsers = Tools.AddRightsToFlatSystemRights(session,
					RightTreeBuilder.builder().system().admin().build(),
					oMessage.getString("Administracja"), hmUsers);
			hmUsers = Tools.AddRightsToFlatSystemRights(session,
					RightTreeBuilder.builder().system().archive().build(),
					oMessage.getString("Archiwum"), hmUsers);
			hmUsers = Tools.AddRightsToFlatSystemRights(session,
					RightTreeBuilder.builder().system().archive().docClasses().build(),
					oMessage.getString("Klasy_dokumentow"), hmUsers);
			hmUsers = Tools.AddRightsToFlatSystemRights(session,
					RightTreeBuilder.builder().system().archive().links().build(),
					oMessage.getString("Zestawy_dokumentow"), hmUsers);
			hmUsers = Tools.AddRightsToFlatSystemRights(session,
					RightTreeBuilder.builder().system().workflow().build(),
					oMessage.getString("Obieg_dokumentow"), hmUsers);
			hmUsers = Tools.AddRightsToFlatSystemRights(session,
					RightTreeBuilder.builder().system().workflow().processes().create().build(),
					oMessage.getString("Tworzenie_procesow"), hmUsers);
			hmUsers = Tools.AddRightsToFlatSystemRights(session,
					RightTreeBuilder.builder().system().workflow().processes().view().build(),
					oMessage.getString("Wyszukiwanie_procesow"), hmUsers);
			if (SystemProperties.getBoolean(DefinedSystemParameter.SHOW_STATISTICS)) {
				hmUsers = Tools.AddRightsToFlatSystemRights(session,
						RightTreeBuilder.builder().system().workflow().processes().stats().build(),
						oMessage.getString("Statystyki_procesow"), hmUsers);
			}
			hmUsers = Tools.AddRightsToFlatSystemRights(session,
					RightTreeBuilder.builder().system().workflow().processes().history().build(),
					oMessage.getString("History"), hmUsers);
			hmUsers = Tools.AddRightsToFlatSystemRights(session,
					RightTreeBuilder.builder().system().workflow().calendar().build(),
					oMessage.getString("Kalendarz"), hmUsers);
			hmUsers = Tools.AddRightsToFlatSystemRights(session,
					RightTreeBuilder.builder().system().reports().build(),
					oMessage.getString("Raporty"), hmUsers);
			if (SystemProperties.getBoolean(DefinedSystemParameter.OPTIONAL_USER_ACCOUNT_RIGHT)) {
				hmUsers = Tools.AddRightsToFlatSystemRights(session,
						RightTreeBuilder.builder().system().userAccount().build(),
						oMessage.getString("Konto_uzytkownika"), hmUsers);
			}
			hmUsers = Tools.AddRightsToFlatSystemRights(session,
					RightTreeBuilder.builder().system().plugins().build(),
					oMessage.getString("Moduly"), hmUsers);
			if (SystemProperties.getBoolean(DefinedSystemParameter.OPTIONAL_VIEWS_RIGHT)) {
				hmUsers = Tools.AddRightsToFlatSystemRights(session,
						RightTreeBuilder.builder().system().views().build(),
						oMessage.getString("Widoki"), hmUsers);
			}
			hmUsers = Tools.AddRightsToFlatSystemRights(session,
					RightTreeBuilder.builder().hideSystemDashboard().build(),
					oMessage.getString("Ukryj_pulpit_systemowy"), hmUsers);

			transaction.commit();
		}
		catch (HibernateException he) {
			try { transaction.rollback(); }
			catch (HibernateException he1) { log.error(he1.getMessage(), he1); }
			throw he;
		}

		// Runs only after a successful commit. Values are copied in HashMap key order, which is
		// not defined, so the order of entries in the returned list can differ between runs. Each
		// key is cast to String and each value to SystemProtectionFlat.
		Object aObj[] = hmUsers.keySet().toArray();
		for (int y = 0; y < aObj.length; y++) {
			String sUserName = (String) aObj[y];
			SystemProtectionFlat systemProtectionFlat = (SystemProtectionFlat)hmUsers.get(sUserName);
			alSystemProtection.add(systemProtectionFlat);
		}
		return alSystemProtection;
	}
	
	/**
	 * Method execute.
	 * @param actionMapping
	 * @param actionForm
	 * @param httpServletRequest
	 * @param httpServletResponse
	 * @return ActionForward
	 * @throws BaseException
	 */
	public ActionForward execute(
		ActionMapping actionMapping,
		ActionForm actionForm,
		HttpServletRequest httpServletRequest,
		HttpServletResponse httpServletResponse)
		throws BaseException {
		log.info("******************************RightsAdminAction********************");

		// getSession(false) does not create a session, so a request with no session, or with no
		// username attribute, is sent to disconnect.
		HttpSession session = httpServletRequest.getSession(false);
		String username = (session != null ? (String)session.getAttribute("username") : null);
		
		if (session == null || username == null) { return actionMapping.findForward("disconnect"); }

		//kontrole dostepu
		if (!Authorization.checkIsUserAdmin(username)) {
			// A user who fails checkIsUserAdmin is sent to welcome with no error; only admins
			// reach showRights.
			return actionMapping.findForward("welcome");
		}
		else {
			return actionMapping.findForward("showRights");
		}
	}
}
