/*
 * Loads one saved search view for its owner only and forwards to showUserView. It fills the form
 * with the view's id, name and description. It also stores request attributes for the users the
 * view is shared with, its variable distinctions prepared for display, and the comparators for
 * that view.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewProtectionTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.variableDistinguish.VariableDistinguishDB;
import com.talrarex.database.variableDistinguish.VariableDistinguishTable;
import com.talrarex.struts.form.UserViewForm;
import com.valdador.pwfl.web.dto.useraccount.ComparatorDto;
import com.valdador.pwfl.web.support.distinction.DistinctionUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Akcja wczytuje dane widoku użytkownika wraz z udostępnieniami i wyróżnieniami
 */
public class ProtectionUserViewsAction extends Action
{
	public static Logger log = Logger
			.getLogger(ProtectionUserViewsAction.class);
	
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	{
		HttpSession session = request.getSession(false);
		if ( session == null || session.getAttribute( "username" ) == null ) {
			return( mapping.findForward( "disconnect" ) );
		}
		
		try
		{
			UserViewForm userViewForm = (UserViewForm)form;
			
			// viewId is used as received. The shares, distinctions and comparators below are
			// loaded by this id even when no view row is found, in which case the form is left
			// unfilled.
			String viewId = request.getParameter("viewId");
			
			DBManagement dbm = new DBManagement();
			
			UserSearchViewTable usv = dbm.getUserSearchView(viewId);
			
			// only the owner sees the view's shares and distinctions
			if(usv != null && !session.getAttribute("username").equals(usv.getUserName()))
			{
				return mapping.findForward("welcome");
			}
			
			if(usv != null)
			{
				userViewForm.setUserViewId(viewId);
				userViewForm.setUserViewName(usv.getViewName());
				
				// A null or empty description falls back to the view name, so the form always
				// shows some description for a found view.
				if(usv.getViewDescr() != null && usv.getViewDescr().compareToIgnoreCase("") != 0)
				{
					userViewForm.setUserViewDescr(usv.getViewDescr());
				}
				else
				{
					userViewForm.setUserViewDescr(usv.getViewName());
				}
			}
			
			List<UserSearchViewProtectionTable> alSharedUser = dbm.getUserSearchViewProtection(viewId);
			
			request.setAttribute("alSharedUser", alSharedUser);
			request.setAttribute("viewId", viewId);
			
			List<VariableDistinguishTable> alVariableDistinguish = VariableDistinguishDB.getAllVariablesDistinguish(viewId);
			// Runs before the list is stored in the request, so whatever it does to the entries is
			// what the page receives.
			DistinctionUtil.formatConditionsToDisplay(alVariableDistinguish);
			request.setAttribute("alVariableDistinguish", alVariableDistinguish);
			
			List<ComparatorDto> comparators = DistinctionUtil.getComparators(viewId);
			request.setAttribute("comparators", comparators);
		}
		catch (Exception e)
		{
			// Failures are rethrown rather than logged and skipped, so the page is never forwarded
			// to with partial attributes.
			log.error(e.getMessage(), e);
			throw new RuntimeException(e);
		}
		return mapping.findForward("showUserView");
	}
}
