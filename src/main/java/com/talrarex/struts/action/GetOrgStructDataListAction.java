/*
 * Serves the short organisational-structure picker list. After a session check, the request
 * parameter type picks one of several lookups: roles, organisational units, or positions filtered
 * by the search form. The result is stored as a request attribute for the single view forward
 * showShortOrgStructDataList. Position results pass through divideTooLongPositionTableField, which
 * inserts break points into long symbols and names, and then have their names replaced through the
 * custom i18n lookup. Role lists come from buildRoleList, which gives each role an HTML link whose
 * onclick passes the role to a script function.
 */
package com.talrarex.struts.action;

import com.talrarex.i18n.I18NCustom;
import com.talrarex.struts.form.SearchPositionForm;
import com.talrarex.util.RoleIdNameList;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleFinder;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.FinderFactory;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;

public class GetOrgStructDataListAction extends Action{

	public static Logger log = Logger.getLogger(GetOrgStructDataListAction.class);
	
	
	/**
	 * Every outcome except a missing session ends in the same forward, including an unknown or
	 * absent type and any exception thrown while loading. In those cases the list attributes are
	 * simply not set, so the view must cope with their absence.
	 */
	@SuppressWarnings("unchecked")
	public ActionForward execute(ActionMapping mapping, ActionForm form, 
			HttpServletRequest request, HttpServletResponse response)
	{
		I18NCustom customi18n = new I18NCustom(request);
		
		log.debug("******************************GetOrgStructDataListAction********************");
		// Defaults to false when the filtering parameter is absent or blank; Boolean.valueOf gives
		// true only for "true" in any letter case, so "yes" or "1" give false.
		boolean bFiltering = false;
		try
		{
			// getSession(false) does not create a session, so a request without one, or whose
			// session lacks a username attribute, goes to the disconnect forward before any
			// lookup.
			HttpSession session = request.getSession(false);
			if(session == null || session.getAttribute("username") == null)
			{
				return mapping.findForward("disconnect");
			}
			
			String sourceType = request.getParameter("type");
			
			
			String filtering = request.getParameter("filtering");
			if(StringUtils.isNotBlank(filtering)){
				bFiltering = Boolean.valueOf(filtering);
			}
			
			// The cast relies on the mapping binding a SearchPositionForm. Blank search fields are
			// normalised to "" so the ilike patterns below become "%%", which matches every
			// non-null name or symbol.
			SearchPositionForm searchPositionForm = (SearchPositionForm)form;
			
			if(StringUtils.isBlank(searchPositionForm.getSearchPositionName())){
				searchPositionForm.setSearchPositionName("");
			}
			if(StringUtils.isBlank(searchPositionForm.getSearchPositionSymbol())){
				searchPositionForm.setSearchPositionSymbol("");
			}
			
			OrganizationalUnitFinder ous = FinderFactory.getOrganizationalUnitFinder();
			PositionFinder ps = FinderFactory.getPositionFinder();
			
			// Each branch compares the trimmed type without regard to case, so " RoleList "
			// selects this branch; the two role branches differ only in the tab flag passed to
			// buildRoleList.
			if((sourceType != null) && (sourceType.trim().compareToIgnoreCase("roleList") == 0))
			{
				buildRoleList(request, sourceType, false);
				
			} else if(sourceType != null && (sourceType.trim().compareToIgnoreCase("orgUnitList") == 0)){
				// Names of the loaded units are overwritten in place with the result of the custom
				// i18n lookup, using the stored name as the key.
				List<OrganizationalUnit> organizationalUnitsTableAList = ous.getAll();
				for (OrganizationalUnit oUT : organizationalUnitsTableAList) {
					oUT.setName(customi18n.getString(oUT.getName()));
				}
				
				request.setAttribute("OrgUnitList", organizationalUnitsTableAList);
				request.setAttribute("sourceType", sourceType);
			}else if(sourceType != null && (sourceType.trim().compareToIgnoreCase("higherOrgUnitList") == 0)){
				
				DetachedCriteria dc = DetachedCriteria.forClass(OrganizationalUnit.class); 
				// Keeps only units matching the isNotNull restriction on subOus; the attribute
				// name OrgUnitList is shared with the full list, so the view tells them apart
				// through sourceType.
				dc.add(Restrictions.isNotNull("subOus"));
				
				List<OrganizationalUnit> organizationalUnitsTableAList = ous.findByCriteria(dc);
				for (OrganizationalUnit oUT : organizationalUnitsTableAList) {
					oUT.setName(customi18n.getString(oUT.getName()));
				}
				
				request.setAttribute("OrgUnitList", organizationalUnitsTableAList);
				request.setAttribute("sourceType", sourceType);
				
			}else if(sourceType != null && (sourceType.trim().compareToIgnoreCase("positionList") == 0)){
				
				DetachedCriteria dc = DetachedCriteria.forClass(Position.class);
				
				// Both patterns wrap the user's text in %, giving a case-insensitive substring
				// match; for example a name search of kier becomes %kier% and matches Kierownik.
				dc.add(Restrictions.ilike("name", "%"+searchPositionForm.getSearchPositionName()+"%"));
				dc.add(Restrictions.ilike("symbol", "%"+searchPositionForm.getSearchPositionSymbol()+"%"));				
				List<Position> positionsTableAList = ps.findByCriteria(dc);
				
				// Splitting runs before the i18n lookup, so a name that got <br> inserted is
				// passed to customi18n.getString in its split form.
				positionsTableAList = divideTooLongPositionTableField(positionsTableAList);				
				for (Position pT : positionsTableAList) {
					pT.setName(customi18n.getString(pT.getName()));
				}
				
				request.setAttribute("PositionsList", positionsTableAList);
				request.setAttribute("sourceType", sourceType);
				request.setAttribute("filtering", bFiltering);
				
			}else if(sourceType != null && (sourceType.trim().compareToIgnoreCase("higherPositionList") == 0)){
				
				DetachedCriteria dc = DetachedCriteria.forClass(Position.class);
				
				dc.add(Restrictions.ilike("name", "%"+searchPositionForm.getSearchPositionName()+"%"));
				dc.add(Restrictions.ilike("symbol", "%"+searchPositionForm.getSearchPositionSymbol()+"%"));
				// Besides the text filters, only positions with a non-empty subPositions
				// collection are returned.
				dc.add(Restrictions.isNotEmpty("subPositions"));
				
				List<Position> positionsTableAList = ps.findByCriteria(dc);
				
				positionsTableAList = divideTooLongPositionTableField(positionsTableAList);				
				for (Position pT : positionsTableAList) {
					pT.setName(customi18n.getString(pT.getName()));
				}
				
				request.setAttribute("PositionsList", positionsTableAList);
				request.setAttribute("sourceType", sourceType);
				request.setAttribute("filtering", bFiltering);
				
			}else if(sourceType != null && (sourceType.trim().compareToIgnoreCase("directorPositionList") == 0)){
				
				DetachedCriteria dc = DetachedCriteria.forClass(Position.class);
				
				dc.add(Restrictions.ilike("name", "%"+searchPositionForm.getSearchPositionName()+"%"));
				dc.add(Restrictions.ilike("symbol", "%"+searchPositionForm.getSearchPositionSymbol()+"%"));
				dc.add(Restrictions.isNotEmpty("directoredUnits"));
				
				List<Position> positionsTableAList = ps.findByCriteria(dc);
				
				positionsTableAList = divideTooLongPositionTableField(positionsTableAList);				
				for (Position pT : positionsTableAList) {
					pT.setName(customi18n.getString(pT.getName()));
				}
				
				request.setAttribute("PositionsList", positionsTableAList);
				request.setAttribute("sourceType", sourceType);
				request.setAttribute("filtering", bFiltering);
				
			}else if(sourceType != null && (sourceType.trim().compareToIgnoreCase("positionListTab") == 0)){

				DetachedCriteria dc = DetachedCriteria.forClass(Position.class);
				
				dc.add(Restrictions.ilike("name", "%"+searchPositionForm.getSearchPositionName()+"%"));
				dc.add(Restrictions.ilike("symbol", "%"+searchPositionForm.getSearchPositionSymbol()+"%"));
				// Restricts to positions whose user is null; the positionListUserAdd branch below
				// builds exactly the same criteria.
				dc.add(Restrictions.isNull("user"));
				
				List<Position> positionsTableAList = ps.findByCriteria(dc);
				
				positionsTableAList = divideTooLongPositionTableField(positionsTableAList);				
				for (Position pT : positionsTableAList) {
					pT.setName(customi18n.getString(pT.getName()));
				}
				
				request.setAttribute("PositionsList", positionsTableAList);
				request.setAttribute("sourceType", sourceType);
				request.setAttribute("filtering", bFiltering);
				
			}else if(sourceType != null && (sourceType.trim().compareToIgnoreCase("positionListUserAdd") == 0)){
				
				DetachedCriteria dc = DetachedCriteria.forClass(Position.class); 
				
				dc.add(Restrictions.ilike("name", "%"+searchPositionForm.getSearchPositionName()+"%"));
				dc.add(Restrictions.ilike("symbol", "%"+searchPositionForm.getSearchPositionSymbol()+"%"));
				dc.add(Restrictions.isNull("user"));
				
				List<Position> positionsTableAList = ps.findByCriteria(dc);
				
				positionsTableAList = divideTooLongPositionTableField(positionsTableAList);				
				for (Position pT : positionsTableAList) {
					pT.setName(customi18n.getString(pT.getName()));
				}
				
				request.setAttribute("PositionsList", positionsTableAList);
				request.setAttribute("sourceType", sourceType);
				request.setAttribute("filtering", bFiltering);
				
			}else if(sourceType != null && (sourceType.trim().compareToIgnoreCase("roleListTab") == 0)){
				buildRoleList(request, sourceType, true);
			}
		}catch(Exception e){
			// The exception is only logged; control falls through to the normal forward with
			// whatever attributes were set before the failure.
			log.error(e.getMessage(), e);
		}

		return mapping.findForward("showShortOrgStructDataList");
	}
	
	@SuppressWarnings("unchecked")
	private void buildRoleList(HttpServletRequest request, String sourceType, boolean tab){
		List<Role> roles; //administration.structure.Role.class 
		RoleFinder roleFinder = FinderFactory.getRoleFinder();
		roles = roleFinder.getAll();
		
		ArrayList<RoleIdNameList> roleIdNameList = new ArrayList<RoleIdNameList>();
		for(Role rls: roles){
			Long id = rls.getId();
			String roleName = rls.getRoleName();
			
			RoleIdNameList roleIdNameListTMP = RoleIdNameList.convertFromRole(rls);
			
			if(tab){
				roleIdNameListTMP.setLink("<a href=\"javascript://nop/\" onclick='SetRoleIdNameTab(\""+id+"\"); return false;'>" + MessageHelper.getMessage("Dodaj") +"</a>");
			}
			else{
				roleIdNameListTMP.setLink("<a href=\"javascript://nop/\" onclick='SetRoleIdName(\""+id+"\", \""+toOnclickStringLiteral(roleName)+"\"); return false;'>" + MessageHelper.getMessage("Dodaj") +"</a>");
			}
			roleIdNameList.add(roleIdNameListTMP);
		}
		request.setAttribute("RoleIdNameList", roleIdNameList);
		request.setAttribute("sourceType", sourceType);
	}
	
	/**
	 * A null name yields an empty string, so the onclick still receives a well-formed "" argument.
	 */
	private static String toOnclickStringLiteral(String value){
		if(value == null){
			return "";
		}
		// The name sits in a JS string inside a single-quoted onclick attribute. The browser
		// HTML-decodes the attribute before running the script, so JS escaping must come first and
		// HTML escaping last. escapeHtml4 leaves ' alone, so it is replaced by hand. Example:
		// O'Brien -> O\'Brien -> O\&#39;Brien, which the browser reads back as O\'Brien.
		return StringEscapeUtils.escapeHtml4(StringEscapeUtils.escapeEcmaScript(value)).replace("'", "&#39;");
	}
	
	/**
	 * Changes the Position objects in place and returns the same list; a null list is returned as
	 * is.
	 */
	private List<Position> divideTooLongPositionTableField(List<Position> tab){
		if(tab != null){
			for(int i=0; i <tab.size(); i++){
				// The regex matches when the trimmed symbol contains a run of at least 22
				// non-whitespace characters; such a symbol gets "- " inserted after its 22nd
				// character so it can wrap. Example: ABCDEFGHIJKLMNOPQRSTUVWXYZ becomes
				// ABCDEFGHIJKLMNOPQRSTUV- WXYZ.
				if(tab.get(i).getSymbol().length()>22 && tab.get(i).getSymbol().trim().matches(".*\\S{22,}+.*")){
					String pre = tab.get(i).getSymbol().substring(0, 22);
					String post = tab.get(i).getSymbol().substring(22);
					tab.get(i).setSymbol(pre+"- "+post);
				}
				// This test reads the symbol as changed above; in the example the run
				// ABCDEFGHIJKLMNOPQRSTUV- still has 23 non-whitespace characters, so the name
				// stays unchanged. A name longer than 22 characters gets <br> after its 22nd
				// character only when the symbol has no such run.
				if(tab.get(i).getName().length()>22 && !tab.get(i).getSymbol().trim().matches(".*\\S{22,}+.*")){
					String pre = tab.get(i).getName().substring(0, 22);
					String post = tab.get(i).getName().substring(22);
					tab.get(i).setName(pre+"<br>"+post);
				}
			}
		}
		return tab;
	}
}
