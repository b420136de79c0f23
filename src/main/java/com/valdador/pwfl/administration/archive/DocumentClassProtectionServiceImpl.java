/*
 * Works out document rights from the rights tree and the class's protection conditions.
 * getDocumentClassRights lists every user and group holding the read, modify or delete level under
 * the class. getDocumentRightForUser takes that list, keeps the highest right the user holds by
 * name or group, and only then checks in the database that the file's newest version passes the
 * user's conditions.
 */
package com.valdador.pwfl.administration.archive;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.database.DBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class DocumentClassProtectionServiceImpl implements DocumentClassProtectionService {

	/**
	 * PRINTING is left out, so each listed right type has a DocumentRightType of the same name for
	 * valueOf.
	 */
	private static final DocumentClassRightType[] DOCUMENT_RIGHTS = { DocumentClassRightType.READ, DocumentClassRightType.MODIFY,
			DocumentClassRightType.DELETE };

	@Override
	public List<DocumentClassRightInfo> getDocumentClassRights(Long docClassId) {
		List<DocumentClassRightInfo> rights = new ArrayList<>();
		for (DocumentClassRightType type : DOCUMENT_RIGHTS) {
			String level = RightTreeBuilder.builder().system().archive().docClasses().custom(docClassId).custom(type.getSubPath()).build();
			// Users first, then groups, so each level gives its user holders before its group
			// holders.
			for (boolean group : new boolean[] { false, true }) {
				for (String resource : Authorization.listRights(level, group)) {
					rights.add(new DocumentClassRightInfo(resource, group, type));
				}
			}
		}
		return rights;
	}

	@Override
	public DocumentRightType getDocumentRightForUser(DocumentClass documentClass, List<DocumentClassRightInfo> documentClassRights, Long fileId,
			String userName, Set<UserGroup> userGroups) {
		Set<String> groups = userGroups == null ? Set.of() : userGroups.stream().map(UserGroup::getName).collect(Collectors.toSet());
		DocumentRightType right = DocumentRightType.NONE;
		for (DocumentClassRightInfo info : documentClassRights) {
			// A group entry matches by group name, a user entry by the exact user name.
			boolean held = info.isGroup() ? groups.contains(info.getResourceId()) : info.getResourceId().equals(userName);
			DocumentRightType granted = DocumentRightType.valueOf(info.getRightType().name());
			// Enum order ranks rights: READ then DELETE held gives DELETE, and a later MODIFY does
			// not lower it.
			if (held && granted.compareTo(right) > 0) {
				right = granted;
			}
		}
		// The condition query runs only when some right was found; a failed check turns any right
		// into NONE.
		return right == DocumentRightType.NONE || passesConditions(documentClass.getId(), fileId, userName) ? right : DocumentRightType.NONE;
	}

	/** The document of the file is one the user may see under the class's protection conditions. */
	private static boolean passesConditions(Long docClassId, Long fileId, String userName) {
		// Each class keeps its index values in its own table named from its id, e.g. class 12
		// gives pm_idx00012.
		String indexTable = "pm_idx000" + docClassId;
		String conditions = Authorization.GetDocClassConditionProtection(" ", userName, String.valueOf(docClassId));
		Connection con = DBUtils.connectToDB();
		// the index values are kept with the newest version of the file
		try (PreparedStatement ps = con.prepareStatement("select 1 from pm_file_versions join " + indexTable + " on " + indexTable
				+ ".fileid = pm_file_versions.newest_fileid join pm_files on pm_files.id = " + indexTable + ".fileid"
				+ " where pm_file_versions.fileid = ?" + conditions)) {
			ps.setLong(1, fileId);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next();
			}
		} catch (SQLException e) {
			throw new IllegalStateException("Could not check the document of the file " + fileId, e);
		} finally {
			DBUtils.closeConnection(con);
		}
	}
}
