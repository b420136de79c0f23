package com.talrarex.struts.action;

import static org.junit.Assert.assertEquals;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.UserSearchViewProtectionTable;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.util.part002.EngineDb;
import com.talrarex.util.part002.Part002Db;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * A search view saved from the advanced search form (/SaveAdvanceSearchForm.do) with the process type and a
 * variable, opened as the save sends the user on (/UseUserSearchViewVariables.do) and again as the last search
 * (/AdvanceProcessSearch.do): the user's task of the sample process whose variable matches.
 */
public class SavedSearchViewTasksDBTest {

	private static Part002Db db;
	private static String processId;

	@BeforeClass
	public static void start() throws Exception {
		db = Part002Db.start("test_saved_view_tasks", new Class<?>[] { UserSearchViewTable.class, AdvanceSearchVariableTable.class,
				UserSearchViewProtectionTable.class }, new String[0], new String[0]);
		Map<String, Object> context = new HashMap<>();
		context.put("comment", "Urgent call");
		processId = EngineDb.startProcess("sample", "sample_process", context, null);
	}

	@AfterClass
	public static void stop() throws Exception {
		if (db != null) {
			db.close();
		}
	}

	private static List<?> tasks(MockHttpServletRequest request) {
		return (List<?>) request.getAttribute("alResult");
	}

	@Test
	public void theSavedViewListsTheTaskAfterSavingAndAsTheLastSearch() throws Exception {
		MockHttpServletRequest save = Part002Db.request("tester");
		save.setParameter("searchViewName", "Urgent");
		String[] rows = { "processType", "sample_process", "procDefId", "sample_process", "procName", "", "comment", "urgent" };
		for (int i = 0; i < rows.length / 2; i++) {
			save.setParameter("variable[" + i + "].name", rows[2 * i]);
			save.setParameter("variable[" + i + "].value", rows[2 * i + 1]);
			save.setParameter("variable[" + i + "].upperCase", "on");
		}
		String target = Part002Db.struts("/SaveAdvanceSearchForm.do", save).getRedirectedUrl();

		MockHttpServletRequest open = Part002Db.request("tester");
		open.setParameter("viewId", target.substring(target.indexOf('=') + 1));
		Part002Db.struts("/UseUserSearchViewVariables.do", open);
		assertEquals(1, tasks(open).size());
		assertEquals(processId, ((ShowWorkListAction.WorkItem) tasks(open).get(0)).getProcessKey());

		MockHttpServletRequest again = Part002Db.request("tester");
		again.getSession().setAttribute("viewId", open.getParameter("viewId"));
		Part002Db.struts("/AdvanceProcessSearch.do", again);
		assertEquals(1, tasks(again).size());
	}
}
