/*
 * Saves a user's advanced-search form as a stored search view with its variable rows. The
 * session's user name is checked first, then the view header fields are read from the dynamic
 * form's property map. When a viewId is given and that view belongs to the current user, its
 * header is overwritten; otherwise a new private view is inserted. Each named variable row is then
 * inserted, or for an overwritten view updated by name or inserted if absent. The user is
 * redirected to UseUserSearchViewVariables with the view id, or sent back to showSearchForm on any
 * uncaught exception.
 */
package com.talrarex.struts.action;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.Tools;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class SaveAdvanceSearchFormAction extends Action{

	/**
	 * Shared static logger; the action keeps no per-request state in fields.
	 */
	public static org.apache.log4j.Logger log =
		org.apache.log4j.Logger.getLogger(SaveAdvanceSearchFormAction.class);

    public ActionForward execute (ActionMapping mapping, 
			ActionForm form, HttpServletRequest request, 
			HttpServletResponse response) {
		log.debug("******************************SaveAdvanceSearchFormAction********************");
		try {
			// getSession(false) does not create a session, so a missing session or username sends
			// the user to "disconnect" before anything is written.
			HttpSession session = request.getSession(false);
			if(session==null || session.getAttribute("username")==null){
				return mapping.findForward("disconnect");
			}
			String sUserName = (String)session.getAttribute("username");
			DynaActionForm searchForm = (DynaActionForm)form;
		
			new ArrayList<>();
			
			// Property map of the DynaActionForm, keyed by form property names; header values are
			// cast straight to String.
			HashMap hmSearchFormVariables = (HashMap)searchForm.getMap();
			String searchViewName = (String)hmSearchFormVariables.get("searchViewName");
			String searchViewDescr = (String)hmSearchFormVariables.get("searchViewDescr");
			String showFormOnResult = (String)hmSearchFormVariables.get("showFormOnResult");
			String acceptManyTasks = (String)hmSearchFormVariables.get("acceptManyTasks");
			String showSearchResultOnResult = (String)hmSearchFormVariables.get("showSearchResultOnResult");
													
			// The view id comes from the request parameter, not the form; a null or empty value
			// skips the overwrite branch and a new view is created.
			String sViewId = request.getParameter("viewId");
			
			// Besides the header choice, this flag picks between update-or-insert and plain insert
			// for the variable rows below, and lId holds the view id those rows are attached to.
			boolean bViewChanged = false; // prawda: jezeli nadpisujemy istniejacy widok, falsz: jezeli tworzymy nowy widok
			long lId = -1;
			DBManagement dbm = new DBManagement();
			UserSearchViewTable userSearchView = null;
			if(!Tools.isNullOrEmpty(sViewId)){
				//probujemy nadpisac istniejacy widok
				try{
					log.debug("*** Nadpisywanie naglowka widoku o id: "+sViewId+" ***");
					userSearchView = dbm.getUserSearchView(sViewId);
					
					// A null view from the lookup throws here, so like any failure it is caught
					// below and bViewChanged stays false. Example: viewId=42 owned by another user
					// also leaves it false, so a new view with a new id is created.
					if(userSearchView.getUserName().compareTo(sUserName)==0){
		
						userSearchView.setViewName(searchViewName);
						userSearchView.setViewDescr(searchViewDescr);
						userSearchView.setShowFormOnResult(showFormOnResult);		
						userSearchView.setAcceptManyTasks(acceptManyTasks);
						userSearchView.setShowSearchResultOnResult(showSearchResultOnResult);
						
						// The id returned by the change call becomes the view id for the variables
						// and the redirect.
						lId = dbm.changeUserSearchView(userSearchView);
						bViewChanged = true;
						log.debug("*** Nadpisano naglowek widoku ***");
					} else {
						log.debug("*** NIE nadpisano nagłówku widoku - widok należy do innego użytkownika ***");
					}					
				} catch(Exception e){
					log.error(e.getMessage(),e);
				}
			} 
			
			if(!bViewChanged){//w wyniku bledu, braku viewId lub gdy widok nalezy do innego uzytkownika
				// A new view is always "private" and "advanceSearch", owned by the session user.
				userSearchView = new UserSearchViewTable(searchViewName, searchViewDescr,"private","advanceSearch",sUserName,"");
				userSearchView.setShowFormOnResult(showFormOnResult);
				userSearchView.setAcceptManyTasks(acceptManyTasks);
				userSearchView.setShowSearchResultOnResult(showSearchResultOnResult);
				lId = dbm.addUserSearchView(userSearchView);
				// The audit parameter is set only when a new view is inserted.
				request.setAttribute("auditExtraParam", "viewId="+lId);
			}
		
			AdvanceVariableForm searchVariable[] = (AdvanceVariableForm[])searchForm.get("variable");

			for (int i = 0 ; i<searchVariable.length ; i++){
				// Rows with an empty or null name are not stored, only logged.
				if(!Tools.isNullOrEmpty(searchVariable[i].getName())){
					/*
					 * Dla kazdego pola ktore ma niepusta nazwe sprawdzamy czy juz istnieje taki wpis w bazie
					 * jezeli nie wykonujemy operacji INSERT
					 * jezeli tak - operacja UPDATE 
					 */
										
					if(!bViewChanged){ // "nowy" widok
						// The view id is passed as a string built from lId.
						AdvanceSearchVariableTable advanceSearchVariableTable = new AdvanceSearchVariableTable(
								lId+"", searchVariable[i].getName(), 
								searchVariable[i].getValue(), 
								searchVariable[i].getValue2(), 
								searchVariable[i].getSortType(), 
								searchVariable[i].getPosition(), 
								searchVariable[i].getActive(),
								searchVariable[i].getUpperCase());
						
						dbm.addAdvanceSearchVariable(advanceSearchVariableTable);
						log.debug("Added to DB: "+searchVariable[i].getName()+", "+searchVariable[i].getActive() +", " + searchVariable[i].getValue() +", " + searchVariable[i].getValue2() +", "+ searchVariable[i].getSortType() +", "+ searchVariable[i].getPosition()+ " , " + searchVariable[i].getUpperCase());
					} else { // widok istnial - nadpisujemy
						// Variables are matched by name within the view, so a name acts as the
						// key; stored variables whose names are missing from the form are left
						// unchanged.
						AdvanceSearchVariableTable advanceSearchVariableTable = 
							dbm.getAdvanceSearchVariableByNameAndViewId(
									searchVariable[i].getName(), String.valueOf(lId));
						
						if(advanceSearchVariableTable!=null){
							advanceSearchVariableTable.setValue(searchVariable[i].getValue());
							advanceSearchVariableTable.setValue2(searchVariable[i].getValue2());
							advanceSearchVariableTable.setSortType(searchVariable[i].getSortType());
							advanceSearchVariableTable.setPosition(searchVariable[i].getPosition());
							advanceSearchVariableTable.setActive(searchVariable[i].getActive());
							advanceSearchVariableTable.setUppercase(searchVariable[i].getUpperCase());
							dbm.changeAdvanceSearchVariable(advanceSearchVariableTable); // UPDATE
							
							log.debug("Changed in DB (variableId: "+advanceSearchVariableTable.getId().toString()+", viewId: "+advanceSearchVariableTable.getViewid()+"): "
									+ searchVariable[i].getName()+", " +searchVariable[i].getActive()+", " + searchVariable[i].getValue() +", " + searchVariable[i].getValue2() +", "+ searchVariable[i].getSortType() +", "+ searchVariable[i].getPosition()+","+ searchVariable[i].getPosition()+ " , " + searchVariable[i].getUpperCase());
						} else {
							// dodanie nowego wpisu, bo wczesniej taka zmienna nie wystepowala...
							advanceSearchVariableTable = new AdvanceSearchVariableTable(
									lId+"", searchVariable[i].getName(), 
									searchVariable[i].getValue(), 
									searchVariable[i].getValue2(), 
									searchVariable[i].getSortType(), 
									searchVariable[i].getPosition(), 
									searchVariable[i].getActive(),
									searchVariable[i].getUpperCase());
							
							dbm.addAdvanceSearchVariable(advanceSearchVariableTable);
							log.debug("Added to DB: "+searchVariable[i].getName()+", "+searchVariable[i].getActive() +", " + searchVariable[i].getValue() +", " + searchVariable[i].getValue2() +", "+ searchVariable[i].getSortType() +", "+ searchVariable[i].getPosition()+"," + searchVariable[i].getPosition());							
						}
					}
					
				} else {
					log.debug("Not added to DB: "+searchVariable[i].getName()+", "+searchVariable[i].getActive() +", " + searchVariable[i].getValue() +", " + searchVariable[i].getValue2() +", "+ searchVariable[i].getSortType() +", "+ searchVariable[i].getPosition()+"," + searchVariable[i].getPosition());
				}           
			}  
			// Reached only after every row has been written.
			request.setAttribute("auditSuccess", true);
			// Redirect with the view id. Example: lId=42 gives
			// "/UseUserSearchViewVariables.do?viewId=42".
			return new ActionForward("/UseUserSearchViewVariables.do?viewId="+lId, true);
			
        }catch (Exception e) {
			// Writes already made before the failure stay in place; no rollback is done here.
			log.error("Exception:"+e.getLocalizedMessage(),e);
			return mapping.findForward("showSearchForm");
		}	
	}
}
