package com.talrarex.struts.action;

import static org.junit.Assert.assertEquals;

import com.talrarex.struts.form.ProtectionForm;
import com.talrarex.util.DocClassProtection;
import com.talrarex.util.part002.Part002Db;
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

/** Protecting a document class by an interface protector (AddDocClassProtection.do): stored, then listed with the class's protections. */
public class AddDocClassProtectionActionDBTest {

	private static Part002Db db;
	private static long docClassId;

	@BeforeClass
	public static void start() throws Exception {
		DocumentProtectionServiceImpl protections = new DocumentProtectionServiceImpl();
		ReflectionTestUtils.setField(protections, "dao", new DocumentProtectionDaoImpl());
		db = Part002Db.start("add_docclass_protection_test", new Class<?>[] { DocumentProtection.class, DocumentClass.class,
				DocumentClassIndex.class, DocumentClassAction.class, Directory.class, Device.class, com.valdador.pwfl.archive.WfFile.class,
				com.valdador.pwfl.archive.WfFileVersion.class, com.valdador.pwfl.workflow.activity.ActivityDocument.class,
				com.valdador.pwfl.workflow.process.ProcessEntity.class, com.valdador.pwfl.workflow.activity.ActivityEntity.class,
				com.valdador.pwfl.workflow.activity.ActivityStateEntity.class, com.valdador.pwfl.workflow.activity.ActivityAssignment.class,
				com.valdador.pwfl.workflow.process.ProcessDefinition.class, com.valdador.pwfl.administration.user.User.class,
				com.valdador.pwfl.administration.user.UserGroup.class, com.valdador.pwfl.administration.user.Domain.class,
				com.valdador.pwfl.administration.structure.Position.class, com.valdador.pwfl.administration.structure.OrganizationalUnit.class,
				com.valdador.pwfl.administration.structure.Role.class }, new String[0], new String[0],
				"documentProtectionService", transactional(protections));
		DocumentClass invoices = new DocumentClass();
		invoices.setName("Invoices");
		invoices.setDescription("");
		docClassId = (Long) db.save(invoices);
	}

	/** The service as the program's context gives it: each call in a transaction of the program's transaction manager (its @Transactional). */
	private static com.valdador.pwfl.archive.DocumentProtectionService transactional(com.valdador.pwfl.archive.DocumentProtectionService service) {
		return (com.valdador.pwfl.archive.DocumentProtectionService) java.lang.reflect.Proxy.newProxyInstance(
				service.getClass().getClassLoader(), new Class<?>[] { com.valdador.pwfl.archive.DocumentProtectionService.class },
				(proxy, method, args) -> new org.springframework.transaction.support.TransactionTemplate(
						com.valdador.pwfl.util.SpringContext.getBean(org.springframework.transaction.PlatformTransactionManager.class))
						.execute(status -> {
							try {
								return method.invoke(service, args);
							} catch (Exception e) {
								throw new IllegalStateException(e);
							}
						}));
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
		MockHttpServletRequest request = Part002Db.request("admin");
		request.setParameter("docclassId", String.valueOf(docClassId));
		request.setParameter("protectionSource", "interfaceProtection");
		assertEquals("showNewDocClassProtections", new AddDocClassProtectionAction()
				.execute(Part002Db.mapping("showNewDocClassProtections", "disconnect"), form, request, new MockHttpServletResponse()).getName());
		assertEquals("success", request.getAttribute("messageType"));
		List<DocClassProtection> listed = (List<DocClassProtection>) request.getAttribute("alDocClassProtection");
		assertEquals(1, listed.size());
		assertEquals("OcrGate", listed.get(0).getProtector());
		List<DocumentProtection> stored = db.all(DocumentProtection.class);
		assertEquals(1, stored.size());
		assertEquals("OcrGate", stored.get(0).getProtector());
	}
}
