package com.valdador.pwfl.view.service.viewRights;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewProtectionTable;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.view.ViewAccessLevel;
import com.valdador.pwfl.view.dto.ViewDto;

/** Who may open a search view, and whether the processes it shows may be shown to the user. */
@Service
public class ViewRightsService {

	/**
	 * The owner may, everyone may open a PUBLIC view, and a view shared with the user or with one of
	 * the user's groups (pm_usersearchviews protection rows) may be opened by them.
	 */
	public boolean hasRightsToView(ViewDto view, String username) throws SQLException {
		if (username == null) {
			return false;
		}
		if (username.equals(view.getOwnerUsername()) || view.getAccessLevel() == ViewAccessLevel.PUBLIC) {
			return true;
		}
		List<UserSearchViewProtectionTable> shares = new DBManagement().getUserSearchViewProtection(String.valueOf(view.getId()));
		List<String> groups = null;
		for (UserSearchViewProtectionTable share : shares) {
			if (Boolean.parseBoolean(share.getIsGroup())) {
				if (groups == null) {
					Connection connection = DBManagement.ConnectToDB();
					try {
						groups = Authorization.GetGroups(connection, username);
					} finally {
						DBManagement.CloseConnection(connection);
					}
				}
				if (groups.contains(share.getShareUserId())) {
					return true;
				}
			} else if (username.equals(share.getShareUserId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether the view's processes may be shown to the user who opens it: the user's own right to view
	 * processes of that definition (the owner's rights do not pass to others). A view over no single
	 * process definition needs none.
	 */
	public boolean hasRightsToProcessInView(String processDefId, String ownerUsername, String username) {
		if (StringUtils.isBlank(processDefId)) {
			return true;
		}
		int right = Authorization.CheckRight("System.Workflow.Processes.view." + processDefId, username, false);
		return right == Authorization.nFULL || right == Authorization.nPART;
	}
}
