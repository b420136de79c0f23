/*
 * Routes a logged-in user to the start page named by their DEFAULT_VIEW user setting by creating
 * the matching Struts action and returning its forward. A request with a "main" parameter first
 * clears the session's search, paging and sort state. If an advanced search form is still in the
 * session, that search is re-run instead of the default view. Most named views are guarded by
 * Authorization.CheckRight. If a right is denied, the value is unknown or no view is set, control
 * falls through to the work list; other non-empty values are looked up as plugin DefaultView
 * modules and answered with a redirect to their URL.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.struts.action.operationPanel.ShowOperationPanelElementsViewAction;
import com.talrarex.struts.form.LoginForm;
import com.talrarex.util.Authorization;
import com.valdador.plugin.framework.Module;
import com.valdador.plugin.framework.ModuleAccessor;
import com.valdador.plugin.framework.web.support.DefaultView;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

/**
 * 
 * klasa obsługująca wyświetlanie domyślnego widoku dla użytkownika 
 * 		(domyślny widok panel czy lista zadań itp, wyszukiwanie procesów z jego własnymi kolumnami)
 *
 */
public class ShowUserDefaultViewAction extends Action
{
	public static Logger log = Logger.getLogger(ShowUserDefaultViewAction.class);
	/**
	 * Resolved once from the Spring context in the constructor and used only for the plugin
	 * DefaultView lookup of values that no fixed branch matches.
	 */
	private ModuleAccessor moduleAccessor;

	public ShowUserDefaultViewAction() {
		moduleAccessor = SpringContext.getBean(ModuleAccessor.class);
	}

	public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception
    {
		ActionForward oResult = null;
		HttpSession session = request.getSession(false);
        // getSession(false) never creates a session. A missing session or a missing "username"
        // attribute means the user is not logged in, so the request goes to the "welcome" forward.
        if (session==null || session.getAttribute("username")==null) return mapping.findForward("welcome");

        String username = (String)session.getAttribute("username");
        String sMain = null;
        LoginForm loginForm = null;

        sMain = request.getParameter("main");
        // Any value of "main", even an empty one, clears these keys. Because advanceSearchBean is
        // among them, the check below finds null and the stored default view is used instead of
        // the last search.
        if (sMain!=null)
        {
        	session.setAttribute("m_bFilterSearch", null);
        	session.setAttribute("filterVariableListForm",null);
        	session.setAttribute("iOffset",null);
        	session.setAttribute("iSortOrderType", null);
        	session.setAttribute("sSortColumnName", null);
        	session.setAttribute("advanceSearchBean", null);
        	session.setAttribute("viewName",null);
        }

        // If the mapped form is not a LoginForm, the failed cast is caught and a blank LoginForm
        // is passed to the target actions. A null form casts without error and stays null.
        try
        {
        	loginForm  = (LoginForm)form;
        }
        catch(Exception e)
        {
        	loginForm  = new LoginForm();
        }
        // A search form left in the session by an earlier advanced search takes priority: the user
        // is returned to that result list and the default-view setting is not read.
        DynaActionForm dForm = (DynaActionForm)session.getAttribute("advanceSearchBean");
        if(dForm != null){
        	log.debug("Mamy inny widok listy zadań:");
        	AdvanceProcessSearchAction advances = new AdvanceProcessSearchAction();
        	return advances.execute(mapping, dForm, request, response);
        }
        else{
	        log.debug("Pobieramy widok domyślny:");
	        // Only the "myview_" branch uses this instance.
	        DBManagement dbm = new DBManagement();
	        String sDefView = ServiceFactory.getUserSettingsService().getSetting(username, UserSettingsService.UserSetting.DEFAULT_VIEW);
	        // A missing setting becomes "", so the compareTo and startsWith calls below cannot
	        // fail on null. An empty value matches no branch and ends at the work list.
	        if (sDefView == null) sDefView = "";
	
	        log.debug("Widok domyślny:"+sDefView);
	
	        if (sDefView.compareTo("admin")==0)
	        {
	        	// In every guarded branch, a CheckRight result of 1 or 0 admits the user. Any
	        	// other result skips the return and falls through to the default work list at the
	        	// end of the method.
	        	int iRes = Authorization.CheckRight("System.Admin", username, false);
	        	if (iRes==1 || iRes==0)
	        	{
	            	AdminAction oAA = new AdminAction();
	                oResult = oAA.execute(mapping, loginForm, request, response);
	                return oResult;
	        	}
	        }
	        else if (sDefView.compareTo("task")==0)
	        {
	        	int iRes = Authorization.CheckRight("System.Workflow.Tasks", username, false);
	        	if (iRes==1 || iRes==0)
	        	{
	            	ShowWorkListAction oAA = new ShowWorkListAction();
	                oResult = oAA.execute(mapping, loginForm, request, response);
	                return oResult;
	        	}
	        }
	        else if (sDefView.compareTo("createprocess")==0)
	        {
	        	int iRes = Authorization.CheckRight("System.Workflow.Processes.create", username, false);
	        	if (iRes==1 || iRes==0)
	        	{
		            ViewProcessesToStartAction oAA = new ViewProcessesToStartAction();
		            oResult = oAA.execute(mapping, loginForm, request, response);
		            return oResult;
	        	}
	        }
	        else if (sDefView.compareTo("archive")==0)
	        {
	        	int iRes = Authorization.CheckRight("System.Archive", username, false);
	        	if (iRes==1 || iRes==0) {
	        		ShowArchiveViewsAction oAA = new ShowArchiveViewsAction();
	                oResult = oAA.execute(mapping, loginForm, request, response);
	                return oResult;
	        	}
	        }
	        else if (sDefView.compareTo("docclasses")==0)
	        {
	        	int iRes = Authorization.CheckRight("System.Archive.DocClasses", username, false);
	        	if (iRes==1 || iRes==0) {
	        		ShowArchiveViewsAction oAA = new ShowArchiveViewsAction();
	        		// Runs the same action as "archive" but presets it to open on the document
	        		// classes tab.
	        		oAA.m_sDefaultTab = "docclasses";
	        		oAA.m_bDefaultTab = true;
	                oResult = oAA.execute(mapping, loginForm, request, response);
	                return oResult;
	        	}
	        }
	        else if (sDefView.startsWith("docclass_"))
	        {
	            // For "docclass_12", split gives ["docclass", "12"], and "12" is used both in the
	            // right name and as the class id. "docclass_" alone splits to one element, so the
	            // length check fails and the work list is shown.
	            String[] sId = sDefView.split("_");

	            if (sId.length>1)
	            {
		        	int iRes = Authorization.CheckRight("System.Archive.DocClasses."+sId[1], username, false);
		        	if (iRes==1 || iRes==0) {
		        		ShowIndexesForArchiveSearchAction oAA = new ShowIndexesForArchiveSearchAction();
		        		oAA.m_sDocclassId = sId[1];
		                oResult = oAA.execute(mapping, loginForm, request, response);
		                return oResult;
		        	}
	            }
	        }
	        else if (sDefView.compareTo("links")==0)
	        {
	        	int iRes = Authorization.CheckRight("System.Archive.Links", username, false);
	        	if (iRes==1 || iRes==0) {
	        		ShowArchiveViewsAction oAA = new ShowArchiveViewsAction();
	        		oAA.m_sDefaultTab = "links";
	        		oAA.m_bDefaultTab = true;
	                oResult = oAA.execute(mapping, loginForm, request, response);
	                return oResult;
	        	}
	        }
	        else if (sDefView.startsWith("link_"))
	        {
	            // For "link_5", sId[1] is "5", which builds the right "System.Archive.Links.5" and
	            // becomes the link id. Any further "_" parts are ignored.
	            String[] sId = sDefView.split("_");

	            if (sId.length>1)
	            {
		        	int iRes = Authorization.CheckRight("System.Archive.Links."+sId[1], username, false);
		        	if (iRes==1 || iRes==0) {
		        		ShowIndexesForLinkSearchAction oAA = new ShowIndexesForLinkSearchAction();
		        		oAA.m_sLinkId = sId[1];
		                oResult = oAA.execute(mapping, loginForm, request, response);
		                return oResult;
		        	}
	            }
	        }
	        else if (sDefView.compareTo("calendar")==0)
	        {
	        	int iRes = Authorization.CheckRight("System.Workflow.Calendar", username, false);
	        	if (iRes==1 || iRes==0) {
	        		ShowCalendarAction oAA = new ShowCalendarAction();
	                oResult = oAA.execute(mapping, loginForm, request, response);
	                return oResult;
	        	}
	        }
	        else if ( sDefView.compareTo("searchprocess") == 0)
	        {
	        	int iRes = Authorization.CheckRight("System.Workflow.Processes.view", username, false);
	        	if (iRes==1 || iRes==0) {
	        		UseUserSearchViewVariablesAction oAA = new UseUserSearchViewVariablesAction();
	        		oResult = oAA.execute(mapping, loginForm, request, response);
	        		return oResult;
	        	}
	        }
	        else if (sDefView.compareTo("stats") == 0)
	        {
	        	int iRes = Authorization.CheckRight("System.Workflow.Processes.stats", username, false);
	        	if (iRes == 1 || iRes == 0) {
	        		StatsFormAction statsFormAction = new StatsFormAction();
	        		return statsFormAction.execute(mapping, loginForm, request, response);
	        	}
	        }
	        else if ( sDefView.startsWith("myview_"))
	        {
	            String[] sId = sDefView.split("_");
	            // The saved view id must pass CheckUserSearchViews for this user. It must also
	            // resolve to a stored view below; otherwise control falls through to the work
	            // list.
	            if (sId.length>1 && dbm.CheckUserSearchViews(username, sId[1]))
	            {
	            	try
	            	{
	                	SearchAdvanceUserViewAction oAA = new SearchAdvanceUserViewAction();
	                	oAA.m_sViewId = sId[1];
	                	UserSearchViewTable usvt = null;
	                	usvt = dbm.getUserSearchView(sId[1]);
	                	if (usvt!=null) {
		                	oResult = oAA.execute(mapping, loginForm, request, response);
	                    	return oResult;
	                	}
	            	}
	            	catch (Exception e) 
	            	{
	            		// An exception thrown by this second execute call is not caught and
	            		// propagates out of execute. If the view no longer resolves, control falls
	            		// through to the work list.
	            		log.error("Błąd wykonania widoku użytkownika: " + sId[1], e);
	            		// retry the view with the original form
	            		UserSearchViewTable usvt = null;
	            		SearchAdvanceUserViewAction oAA = new SearchAdvanceUserViewAction();
	            		oAA.m_sViewId = sId[1];
	            		usvt = dbm.getUserSearchView(sId[1]);
	            		if (usvt!=null) {
	            			oResult = oAA.execute(mapping, form, request, response);
		                	return oResult;
	            		}
	            	}
	            }
	        }
	        else if (sDefView.compareTo("operationPanel")==0)
	        {
	            // This branch performs no right check and passes the original form, not loginForm.
	            ShowOperationPanelElementsViewAction oAA = new ShowOperationPanelElementsViewAction();
	            oResult = oAA.execute(mapping, form, request, response);
	            return oResult;
	        }
	        else if (StringUtils.isNotEmpty(sDefView)) {
	        	// Any remaining non-empty value is treated as a plugin module id. A found module
	        	// gives a redirect to its URL, and an unknown id falls through to the work list.
	        	Module<DefaultView> module = moduleAccessor.getModule(sDefView,
						DefaultView.class);
	        	if (module != null) {
		            return new ActionForward(module.getObject().getUrl(), true);
	            }
	        }
	                
	        // Reached when the setting is empty or unknown, when a right is denied, or when a
	        // saved view could not be resolved.
	        ShowWorkListAction oAA = new ShowWorkListAction();
	        oResult = oAA.execute(mapping, loginForm, request, response);
        }
        // Every other path returns from inside its branch, so oResult here is always the work-list
        // forward.
        return oResult;
    }
}
