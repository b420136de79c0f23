/*
 * Reads and deletes a class's index rows over a plain JDBC connection from DBUtils, and each
 * method opens and closes its own connection. getDocumentData turns a document id into its file
 * id, then passes that to getDocumentDataByFileId.
 */
package com.valdador.pwfl.archive.internal;

import com.talrarex.util.CoreTools;
import com.talrarex.util.DocumentData;
import com.valdador.pwfl.archive.DocumentDataService;
import com.valdador.pwfl.database.DBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.stereotype.Service;

/**
 * Documents as the class's index table (pm_idx000&lt;class id&gt;) holds them: one row a document,
 * with its file id, expiry and index values, read by CoreTools.
 */
@Service
public class DocumentDataServiceImpl implements DocumentDataService {

	@Override
	public DocumentData getDocumentData(Long docClassId, Long documentId) {
		Connection con = DBUtils.connectToDB();
		// With no connection, the method fails before any statement is prepared.
		if (con == null) {
			throw new IllegalStateException("No database connection");
		}
		// The table name comes from the class id as a long, so only digits are joined into the
		// SQL, and the document id is bound as a parameter.
		try (PreparedStatement ps = con.prepareStatement("select fileid from pm_idx000" + docClassId.longValue() + " where id = ?")) {
			ps.setLong(1, documentId);
			try (ResultSet rs = ps.executeQuery()) {
				// An unknown document id gives null, not an exception.
				if (!rs.next()) {
					return null;
				}
				return getDocumentDataByFileId(docClassId, rs.getLong(1));
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		} finally {
			// The finally block closes the connection on every path, including the return from
			// inside the result loop and a wrapped SQLException.
			DBUtils.closeConnection(con);
		}
	}

	@Override
	public DocumentData getDocumentDataByFileId(Long docClassId, Long fileId) {
		return CoreTools.GetDocumentByFileId(String.valueOf(docClassId), String.valueOf(fileId));
	}

	@Override
	public void deleteDocumentIndexes(Long docClassId, Long documentId) {
		Connection con = DBUtils.connectToDB();
		if (con == null) {
			throw new IllegalStateException("No database connection");
		}
		try (PreparedStatement ps = con.prepareStatement("delete from pm_idx000" + docClassId.longValue() + " where id = ?")) {
			ps.setLong(1, documentId);
			// The count of deleted rows is ignored, so an id with no row passes without error.
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		} finally {
			DBUtils.closeConnection(con);
		}
	}
}
