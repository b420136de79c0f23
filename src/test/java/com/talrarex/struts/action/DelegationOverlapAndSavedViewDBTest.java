/*
 * Starts the whole program on a schema of its own through SAPContentServerDBTest.startProgram and
 * drives Struts paths through ProgramDb.struts, with requests that carry the session user. The
 * first test posts three delegations from anna to jan for the same process and participant and
 * checks which of them are stored. The second creates three sample processes with different
 * comments, saves two search views and compares the processes each view lists by two routes. The
 * Spring context that was current before start is kept, so stop can hand it back.
 */
package com.talrarex.struts.action;

import static org.junit.Assert.assertEquals;

import com.talrarex.database.DBManagement;
import com.talrarex.i18n.I18N;
import com.talrarex.servlet.extension.SAPContentServerDBTest;
import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.ProgramDb;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * On the started program: a delegation (/AddDelegation.do) that overlaps an active one of the same user, process
 * and participant is refused; a saved search view lists the same processes after saving
 * (/UseUserSearchViewVariables.do) as on the start page (/ShowUserDefaultView.do with the view as default view).
 */
public class DelegationOverlapAndSavedViewDBTest {

	private static final String SCHEMA = "test_delegation_overlap_view";
	private static XmlWebApplicationContext context;
	private static ApplicationContext previous;

	@BeforeClass
	public static void start() throws Exception {
		previous = SpringContext.getInstance();
		context = SAPContentServerDBTest.startProgram(SCHEMA);
	}

	@AfterClass
	public static void stop() throws Exception {
		SAPContentServerDBTest.stopProgram(context, previous, SCHEMA);
	}

	/**
	 * fields holds name and value pairs, read two at a time; only the date range differs between
	 * calls.
	 */
	private static MockHttpServletRequest delegation(String startDate, String finishDate) throws Exception {
		MockHttpServletRequest request = ProgramDb.request("anna");
		String[] fields = { "usernameId", "anna", "delegatedUserName", "jan", "processName", "sample_process",
				"participantName", "worker", "startDate", startDate, "finishDate", finishDate };
		for (int i = 0; i < fields.length; i += 2) {
			request.setParameter(fields[i], fields[i + 1]);
		}
		ProgramDb.struts("/AddDelegation.do", request);
		return request;
	}

	@Test
	public void aDelegationOverlappingAnActiveOneIsRefusedAndALaterOneIsStored() throws Exception {
		// The second range starts inside the first and ends after it, so it is refused. The third
		// starts after the first ends, and the refused one was never stored, so the third is
		// accepted and anna ends with two.
		assertEquals("success", delegation("2099-01-01", "2099-01-31").getAttribute("messageType"));
		MockHttpServletRequest overlapping = delegation("2099-01-20", "2099-02-10");
		assertEquals("error", overlapping.getAttribute("messageType"));
		I18N messages = new I18N(overlapping);
		// The expected message joins the general failure text and the overlap text with ": ", both
		// looked up through I18N for the same request.
		assertEquals(messages.getString("Nie_udalo_sie_dodac_zastepstwa") + ": " + messages.getString("user.delegation.overlap"),
				overlapping.getAttribute("message"));
		assertEquals("success", delegation("2099-02-01", "2099-02-28").getAttribute("messageType"));
		assertEquals(2, new DBManagement().GetUsersDelegations("anna", "", "").size());
	}

	@Test
	public void aViewWithPartOfACommentListsTheSameProcessesAfterSavingAndOnTheStartPage() throws Exception {
		for (String comment : new String[] { "Urgent call", "Urgent mail", "Call back" }) {
			ProcessBuilderDefinition definition = new ProcessBuilderDefinition();
			definition.setPackageId("sample");
			definition.setProcessDefId("sample_process");
			definition.setCreator("admin");
			definition.setVariables(Collections.singletonMap("comment", comment));
			context.getBean(ProcessService.class).createProcess(definition);
		}
		// "Urgent" without a wildcard must list none of the processes, "Urgent*" must list the two
		// whose comment begins with Urgent, and both routes must agree on each.
		for (String value : new String[] { "Urgent", "Urgent*" }) {
			MockHttpServletRequest save = ProgramDb.request("admin");
			save.setParameter("searchViewName", value);
			save.setParameter("showSearchResultOnResult", "true");
			String[] rows = { "procDefId", "sample_process", "comment", value };
			// rows holds two name and value pairs, so the loop posts variable[0] as procDefId and
			// variable[1] as comment.
			for (int i = 0; i < rows.length / 2; i++) {
				save.setParameter("variable[" + i + "].name", rows[2 * i]);
				save.setParameter("variable[" + i + "].value", rows[2 * i + 1]);
			}
			String target = ProgramDb.struts("/SaveAdvanceSearchForm.do", save).getRedirectedUrl();
			// The saved view's id is everything after the first '=' of the redirect, e.g.
			// "...?viewId=15" gives "15".
			String viewId = target.substring(target.indexOf('=') + 1);

			MockHttpServletRequest afterSaving = ProgramDb.request("admin");
			afterSaving.setParameter("viewId", viewId);
			ProgramDb.struts("/UseUserSearchViewVariables.do", afterSaving);
			Set<String> listed = new TreeSet<>();
			// This route lists ShowWorkListAction.WorkItem objects and the start page lists
			// AdvanceSearchResult objects, so both are reduced to sorted sets of process keys
			// before they are compared.
			for (Object item : (List<?>) afterSaving.getAttribute("alResult")) {
				listed.add(((ShowWorkListAction.WorkItem) item).getProcessKey());
			}

			// The start page shows the user's default view, stored as "myview_" followed by the
			// view id.
			context.getBean(UserSettingsService.class).setUserSetting("admin", UserSettingsService.UserSetting.DEFAULT_VIEW, "myview_" + viewId);
			MockHttpServletRequest startPage = ProgramDb.request("admin");
			ProgramDb.struts("/ShowUserDefaultView.do", startPage);
			Set<String> found = new TreeSet<>();
			for (Object result : (List<?>) startPage.getAttribute("alResult")) {
				found.add(((AdvanceSearchResult) result).getProcessId());
			}
			assertEquals(value, found, listed);
			assertEquals(value, value.endsWith("*") ? 2 : 0, found.size());
		}
	}
}
