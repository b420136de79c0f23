/*
 * Prepares the user edit page. execute takes the user id from the request parameter, or from the
 * form's user name when the parameter is blank. It fills the form from the workflow engine's user
 * data and the user service, and adds the user's positions and groups as request attributes. The
 * form is stored in the session so later requests without one can reuse it. Errors are logged and
 * rethrown.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.struts.form.UserDataForm;
import com.talrarex.util.GroupInfo;
import com.talrarex.util.PositionInfo;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.springframework.context.i18n.LocaleContextHolder;

public class EditUserAction extends Action {

	public static Logger log = Logger.getLogger(EditUserAction.class);

	/**
	 * Finds the groups of a user by testing membership for every group the engine knows, one query
	 * per group. Each group found carries its description, a fixed "n/a" subgroup text and the
	 * user id as special value.
	 */
	public ArrayList<GroupInfo> GetGroupsForUser(String userId)
			throws Exception {
		ArrayList<GroupInfo> alGroupList = null;

		try {
			alGroupList = new ArrayList<GroupInfo>();

			UserGroupAdministration uga = Shark.getInstance()
					.getAdminInterface().getUserGroupAdministration();

			String[] sGroups = uga.getAllGroupnames();

			// if user belongs to group, add group to the list
			for (int i = 0; i < sGroups.length; i++) {
				if (uga.doesUserBelongToGroup(sGroups[i], userId)) {
					GroupInfo groupsInfo = new GroupInfo();

					String sDescr = uga.getGroupDescription(sGroups[i]);
					groupsInfo.setM_sGroupDescription(sDescr);
					groupsInfo.setM_sGroupName(sGroups[i]);
					groupsInfo.setM_sSubGroups("n/a");
					groupsInfo.setM_sSpecialValue(userId);

					alGroupList.add(groupsInfo);
				}
			}

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// Rethrown after logging so execute's own handler sees the same exception.
			throw e;
		}
		return alGroupList;
	}

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		try {
			HttpSession session = request.getSession(false);
			if (session == null || session.getAttribute("username") == null) {
				return mapping.findForward("disconnect");
			}

			UserService us = ServiceFactory.getUserService();
			I18NCustom customi18n = new I18NCustom( LocaleContextHolder.getLocale() );

			UserDataForm userDataForm = (UserDataForm) form;
			if (userDataForm != null) {
				// A form submitted with the request becomes the session copy. Without one, the
				// copy from an earlier request is used and updated below.
				session.setAttribute("userDataForm", userDataForm);
			} else {
				userDataForm = (UserDataForm) session
						.getAttribute("userDataForm");
			}

			new DBManagement();

			String userId = request.getParameter("userId");
			if (userId == null || userId.trim().compareToIgnoreCase("") == 0) {
				userId = userDataForm.getUserName();
			}
			// The id may arrive URL-encoded, e.g. "a%40b" becomes "a@b", and must be decoded
			// before the engine and finder lookups use it.
			userId = URLDecoder.decode(userId, "UTF-8");

			UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
			
			String sFirstName = uga.getUserFirstName(userId);
			String sLastName = uga.getUserLastName(userId);
			String sEmail = uga.getUserEMailAddress(userId);
			
			userDataForm.setUserFirstName(sFirstName);
			userDataForm.setUserLastName(sLastName);
			userDataForm.setUserEmail(sEmail);
			userDataForm.setUserName(userId);
			
			String userNumber = null;
			User user = us.getUser(userId);
			if(user.getNumber() != null)
				userNumber = user.getNumber();

			// A null or blank number leaves the form's existing number untouched instead of
			// clearing it.
			if (userNumber != null
					&& userNumber.trim().compareToIgnoreCase("") != 0) {
				userDataForm.setUserNumber(userNumber);
			}
			
			PositionFinder pf = FinderFactory.getPositionFinder();
			List<Position> positions = pf.findByUserName(userId);
			
			ArrayList<PositionInfo> positionInfoAList = new ArrayList<PositionInfo>();

			for(Position p : positions) {
				String positionNameTMP = customi18n.getString(p.getName());
				String positionSymbolTMP = p.getSymbol();
				PositionInfo positionInfo = new PositionInfo();
				positionInfo.setM_sPositionId(p.getId().toString());
				// Label is the symbol, a dash and the localized name, e.g. symbol "KR" gives "KR -
				// " followed by the translated name.
				positionInfo.setM_sPositionName(positionSymbolTMP + " - " + positionNameTMP);
				
				positionInfoAList.add(positionInfo);
			}

			ArrayList<GroupInfo> alGroupList = GetGroupsForUser(userId);
			request.setAttribute("groupInfo", alGroupList);
			
			
			request.setAttribute("positionInfo", positionInfoAList);

			// Only this table id, compared after trimming and ignoring case, selects the positions
			// table view; any other value falls through to the full edit page.
			if (request.getParameter("displayTagId") != null
					&& request.getParameter("displayTagId").trim()
							.compareToIgnoreCase("userPositions") == 0) {
				return mapping.findForward("showNewUserPositions");
			}

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw e;
		}

		return mapping.findForward("showEditUser");
	}

}
