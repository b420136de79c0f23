/*
 * Builds the group list for the group administration view. execute checks the session and then
 * calls GetGroupList. That method asks the engine's user-group administration for the group names
 * and, for each name, its description and subgroups. The resulting list goes to the request as
 * groupsInfo.
 */
package com.talrarex.struts.action;

import com.talrarex.util.GroupInfo;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;

/** The groups of users: each group with its description and its subgroups. */
public class GroupAdminAction extends Action {

	/** Every group of the engine's user administration, by name as the engine gives them. */
	public ArrayList<GroupInfo> GetGroupList() throws Exception {
		ArrayList<GroupInfo> groups = new ArrayList<GroupInfo>();
		UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
		for (String name : uga.getAllGroupnames()) {
			GroupInfo group = new GroupInfo();
			group.setM_sGroupName(name);
			group.setM_sGroupDescription(uga.getGroupDescription(name));
			String[] subgroups = uga.getAllSubgroups(name);
			// A null subgroup array becomes an empty string; otherwise the names are joined with a
			// comma and a space, so {"a","b"} gives "a, b".
			group.setM_sSubGroups(subgroups == null ? "" : StringUtils.join(subgroups, ", "));
			groups.add(group);
		}
		return groups;
	}

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		HttpSession session = request.getSession(false);
		if (session == null || session.getAttribute("username") == null) {
			// A missing session or username forwards to disconnect here, not to welcome as the
			// other actions do.
			return mapping.findForward("disconnect");
		}
		// The engine is queried anew on every request; nothing is cached between calls.
		request.setAttribute("groupsInfo", GetGroupList());
		return mapping.findForward("showNewGroups");
	}
}
