/*
 * Turns a counted search result into finder rows: each row keeps the process and task ids, derives
 * their definition ids, and copies the row's variables, in their given order, as name/value pairs.
 * The total count passes through unchanged.
 */
package com.valdador.pwfl.web.controller.api.workflow.activity.finder.view.results.converter;

import com.talrarex.database.DBManagement;
import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.web.controller.api.workflow.activity.finder.view.results.dto.ActivityViewFinderResultValue;
import com.valdador.pwfl.web.controller.api.workflow.activity.finder.view.results.dto.ActivityViewFinderResults;
import com.valdador.pwfl.web.controller.api.workflow.activity.finder.view.results.dto.ActivityViewFinderResultsRow;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * The rows of a view search as the finder answers them: the process and the task with their
 * definitions, and the shown values by variable name.
 */
@Component
public class ActivityViewFinderResultConverter {

	public ActivityViewFinderResults convert(CountedResult<AdvanceSearchResult> results) {
		List<ActivityViewFinderResultsRow> rows = new ArrayList<ActivityViewFinderResultsRow>();
		for (AdvanceSearchResult r : results.getData()) {
			List<ActivityViewFinderResultValue> values = new ArrayList<ActivityViewFinderResultValue>();
			for (AdvanceSearchResult.AdvanceVariable v : r.getAlVariables()) {
				values.add(new ActivityViewFinderResultValue(v.getName(), v.getValue()));
			}
			// The process definition id is derived from the process id through SharkFunctions,
			// while the task's definition id takes one database query per row, so a page of n task
			// rows costs n queries.
			rows.add(ActivityViewFinderResultsRow.builder()
					.processId(r.getProcessId())
					.processDefinitionId(r.getProcessId() == null ? null : SharkFunctions.getProcessDefId(r.getProcessId()))
					.activityId(r.getActivityId())
					.activityDefinitionId(activityDefinitionId(r.getActivityId()))
					.values(values)
					.build());
		}
		// The total comes from the counted result, not from the number of rows built here.
		return new ActivityViewFinderResults(rows, results.getTotal());
	}

	/** The definition of the task, or null for none (a search over processes only). */
	private static String activityDefinitionId(String activityId) {
		// A process-only search row has no task id; returning early skips opening a connection.
		if (activityId == null) {
			return null;
		}
		// The connection is opened outside try-with-resources and closed in finally, so it is
		// released whether the query returns a value, finds nothing or fails.
		Connection con = DBManagement.ConnectToDB();
		try (PreparedStatement ps = con.prepareStatement("select activitydefinitionid from activities where id = ?")) {
			ps.setString(1, activityId);
			try (ResultSet rs = ps.executeQuery()) {
				// An id with no matching row gives null rather than an error.
				return rs.next() ? rs.getString(1) : null;
			}
		} catch (SQLException e) {
			// A database error becomes an unchecked exception naming the task, which aborts
			// conversion of the whole page.
			throw new IllegalStateException("The task " + activityId + " cannot be read", e);
		} finally {
			DBManagement.CloseConnection(con);
		}
	}
}
