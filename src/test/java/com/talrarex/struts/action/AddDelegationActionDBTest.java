/*
 * Starts a schema with the delegation and process definition entities, the rights mapping and the
 * shark SQL script. It then runs AddDelegationAction directly on a filled form, with the engine
 * property AfterAddDelegation naming Recorder. The action's call after storing therefore lands in
 * Recorder.seen, and the test matches that entry to the stored row by id. The property is removed
 * in finally, so later code in the same JVM does not get the recorder.
 */
package com.talrarex.struts.action;

import static org.junit.Assert.assertEquals;

import com.talrarex.database.UserDelegationsTable;
import com.talrarex.struts.form.UserDelegationForm;
import com.talrarex.util.ProgramDb;
import com.valdador.pwfl.workflow.process.ProcessDefinition;
import com.valdador.pwfl.workflow.support.AfterAddDelegation;

import java.util.ArrayList;
import java.util.List;

import org.enhydra.shark.Shark;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Adding a delegation (AddDelegation.do) stores it and hands it to the engine's AfterAddDelegation class. */
public class AddDelegationActionDBTest {

	/** The class the engine property names; it keeps what it was given. */
	public static class Recorder implements AfterAddDelegation {
		/**
		 * Static, because the engine is given only the class name, so the test can reach what was
		 * passed only through the class.
		 */
		static final List<UserDelegationsTable> seen = new ArrayList<>();

		@Override
		public void execute(UserDelegationsTable userDelegationsTable) {
			seen.add(userDelegationsTable);
		}
	}

	private static ProgramDb db;

	@BeforeClass
	public static void start() throws Exception {
		db = ProgramDb.start("test_delegation", new Class<?>[] { UserDelegationsTable.class, ProcessDefinition.class }, new String[] { "hbm/Right.hbm.xml" },
				new String[] { "src/main/resources/sql/10-shark.sql" });
	}

	@AfterClass
	public static void stop() throws Exception {
		if (db != null) {
			db.close();
		}
	}

	@Test
	public void aNewDelegationIsStoredAndPassedToTheAfterAddDelegationClass() throws Exception {
		Shark.getInstance().getProperties().setProperty("AfterAddDelegation", Recorder.class.getName());
		try {
			UserDelegationForm form = new UserDelegationForm();
			form.setUsernameId("anna");
			form.setDelegatedUserName("jan");
			form.setProcessName("*");
			form.setParticipantName("*");
			form.setStartDate("");
			form.setFinishDate("");
			// A request whose user is anna, the same user the form delegates from.
			MockHttpServletRequest request = ProgramDb.request("anna");
			// The mapping offers two forwards; a stored delegation must pick showNewDelegations.
			assertEquals("showNewDelegations", new AddDelegationAction()
					.execute(ProgramDb.mapping("showNewDelegations", "welcome"), form, request, new MockHttpServletResponse()).getName());
			assertEquals("success", request.getAttribute("messageType"));
			List<UserDelegationsTable> stored = db.all(UserDelegationsTable.class);
			assertEquals(1, stored.size());
			assertEquals("jan", stored.get(0).getSDelegatedUser());
			assertEquals(1, Recorder.seen.size());
			// Same id means the class received the stored row, not some other delegation.
			assertEquals(stored.get(0).getId(), Recorder.seen.get(0).getId());
		} finally {
			Shark.getInstance().getProperties().remove("AfterAddDelegation");
		}
	}
}
