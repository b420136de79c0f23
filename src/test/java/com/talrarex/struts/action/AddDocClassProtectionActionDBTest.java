/*
 * Builds a document protection service by hand, sets its DAO by reflection, and registers it under
 * documentProtectionService wrapped to run in a transaction. It starts a schema with the archive,
 * workflow and user entities plus the shark and rights SQL. It then saves one document class and
 * gives anna a modify right on it by a raw insert into pm_rights. One test adds an interface
 * protector through AddDocClassProtectionAction and checks both the request's list and the stored
 * rows. The other stores condition protections for two users and opens anna's rights for change
 * through EditDocClassProtectionAction.
 */
package com.talrarex.struts.action;

import static org.junit.Assert.assertEquals;

import com.talrarex.struts.form.ProtectionForm;
import com.talrarex.util.DocClassProtection;
import com.talrarex.util.ProgramDb;
import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassAction;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentProtection;
import com.valdador.pwfl.archive.DocumentProtectionServiceImpl;
import com.valdador.pwfl.archive.internal.DocumentProtectionDaoImpl;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Protecting a document class by an interface protector (AddDocClassProtection.do): stored, then listed with the class's
 * protections; a user's rights to the class with his conditions, for changing them (EditDocClassProtection.do).
 */
public class AddDocClassProtectionActionDBTest {

	private static ProgramDb db;
	/**
	 * Id of the one document class saved in start; both tests act on it.
	 */
	private static long docClassId;

	@BeforeClass
	public static void start() throws Exception {
		DocumentProtectionServiceImpl protections = new DocumentProtectionServiceImpl();
		// The service is created with new rather than by the container, so its dao field has to be
		// filled here.
		ReflectionTestUtils.setField(protections, "dao", new DocumentProtectionDaoImpl());
		db = ProgramDb.start("add_docclass_protection_test", new Class<?>[] { DocumentProtection.class, DocumentClass.class,
				DocumentClassIndex.class, DocumentClassAction.class, Directory.class, Device.class, com.valdador.pwfl.archive.WfFile.class,
				com.valdador.pwfl.archive.WfFileVersion.class, com.valdador.pwfl.workflow.activity.ActivityDocument.class,
				com.valdador.pwfl.workflow.process.ProcessEntity.class, com.valdador.pwfl.workflow.activity.ActivityEntity.class,
				com.valdador.pwfl.workflow.activity.ActivityStateEntity.class, com.valdador.pwfl.workflow.activity.ActivityAssignment.class,
				com.valdador.pwfl.workflow.process.ProcessDefinition.class, com.valdador.pwfl.administration.user.User.class,
				com.valdador.pwfl.administration.user.UserGroup.class, com.valdador.pwfl.administration.user.Domain.class,
				com.valdador.pwfl.administration.structure.Position.class, com.valdador.pwfl.administration.structure.OrganizationalUnit.class,
				com.valdador.pwfl.administration.structure.Role.class }, new String[0],
				new String[] { "src/main/resources/sql/10-shark.sql", "src/main/resources/sql/20-rights.sql" },
				"documentProtectionService", ProgramDb.inTransaction(com.valdador.pwfl.archive.DocumentProtectionService.class, protections));
		DocumentClass invoices = new DocumentClass();
		invoices.setName("Invoices");
		invoices.setDescription("");
		// save returns the generated id, which goes into the request parameters and the right
		// level below.
		docClassId = (Long) db.save(invoices);
		try (java.sql.Connection c = java.sql.DriverManager.getConnection(com.talrarex.database.TestSchema.url(db.schema),
				com.talrarex.database.TestSchema.USER, com.talrarex.database.TestSchema.PASSWORD); java.sql.Statement s = c.createStatement()) {
			// The right level embeds the class id: with id 7 it reads
			// system.archive.docclasses.7.modify. The edit test reads anna's level back from this
			// row.
			s.execute("insert into pm_rights (is_resource_a_group, right_level, resource_id, right_type)"
					+ " values (false, 'system.archive.docclasses." + docClassId + ".modify', 'anna', 0)");
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		if (db != null) {
			db.close();
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void anInterfaceProtectorIsStoredForTheClassAndListed() throws Exception {
		ProtectionForm form = new ProtectionForm();
		form.setProtector("OcrGate");
		MockHttpServletRequest request = ProgramDb.request("admin");
		request.setParameter("docclassId", String.valueOf(docClassId));
		// interfaceProtection chooses the path that stores the form's protector name.
		request.setParameter("protectionSource", "interfaceProtection");
		assertEquals("showNewDocClassProtections", new AddDocClassProtectionAction()
				.execute(ProgramDb.mapping("showNewDocClassProtections", "disconnect"), form, request, new MockHttpServletResponse()).getName());
		assertEquals("success", request.getAttribute("messageType"));
		// The action leaves the class's protections in the request under alDocClassProtection;
		// only the new one is expected.
		List<DocClassProtection> listed = (List<DocClassProtection>) request.getAttribute("alDocClassProtection");
		assertEquals(1, listed.size());
		assertEquals("OcrGate", listed.get(0).getProtector());
		int protectors = 0;
		// All stored protections are counted by protector name, so exactly one OcrGate row must
		// exist.
		for (DocumentProtection stored : db.all(DocumentProtection.class)) {
			protectors += "OcrGate".equals(stored.getProtector()) ? 1 : 0;
		}
		assertEquals(1, protectors);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aUsersRightLevelAndConditionsAreOpenedForChange() throws Exception {
		// Conditions are stored for anna and for jan on the same class, so the filter by user
		// below can be seen.
		new com.talrarex.database.DBManagement().addDocClassConditionProtection(new com.talrarex.database.DocClassConditionProtectionTable(
				String.valueOf(docClassId), "anna", "false", "userDocuments", null));
		new com.talrarex.database.DBManagement().addDocClassConditionProtection(new com.talrarex.database.DocClassConditionProtectionTable(
				String.valueOf(docClassId), "jan", "false", "userDocuments", null));
		ProtectionForm form = new ProtectionForm();
		MockHttpServletRequest request = ProgramDb.request("admin");
		request.setParameter("docclassId", String.valueOf(docClassId));
		request.setParameter("userId", "anna");
		request.setParameter("isGroup", "false");
		assertEquals("showChangeDocClassProtection", new EditDocClassProtectionAction()
				.execute(ProgramDb.mapping("showChangeDocClassProtection", "showNewDocClassProtections"), form, request,
						new MockHttpServletResponse()).getName());
		// modify is the last part of the right level inserted for anna in start.
		assertEquals("modify", form.getRightLevel());
		assertEquals("anna", form.getUserName());
		List<DocumentProtection> conditions = (List<DocumentProtection>) request.getAttribute("lConditionalProtectionTables");
		// Only anna's condition comes back, although jan's is on the same class.
		assertEquals(1, conditions.size());
		assertEquals("anna", conditions.get(0).getUserId());
	}
}
