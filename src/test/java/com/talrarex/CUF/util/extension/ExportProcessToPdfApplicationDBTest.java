/*
 * Runs the automatic task ExportProcessToPdfApplication on a process started in a Shark engine
 * whose test package is loaded from the classpath. start() builds the schema, configures Shark,
 * creates the connecting user "tester", stores a device with its folder "Koszyk" both on disk and
 * in the database, and installs beans in which the archive storage, document class and file saver
 * services are proxies. The file saver proxy keeps each definition together with its bytes, and
 * the test checks them, the class the task made, the folder and the process's DocIds after one
 * call of execute().
 */
package com.talrarex.CUF.util.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrarex.CUF.CufDb;
import com.talrarex.database.TestSchema;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.util.JobRunner;
import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.FileSaver;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.TestBeans;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.enhydra.shark.Shark;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.orm.hibernate4.HibernateTransactionManager;

/**
 * The automatic task ExportProcessToPdfApplication on a started sample process, through the engine's tool-agent call:
 * the customer's device "Archiwum_testowe" with its folder "Koszyk" is there, so the task makes the class "Archiwum
 * procesów ENG" with its mandatory indexes, writes the process's PDF in that folder, stores it in the class indexed by
 * the process id and its variables, and adds the stored file to the process's DocIds.
 */
public class ExportProcessToPdfApplicationDBTest {

	private static final String SCHEMA = "test_export_pdf";
	private static SessionFactory sf;
	private static TestBeans beans;
	/**
	 * Device root; "Koszyk" under it is the folder that the test expects to be empty again after
	 * the export.
	 */
	private static File root;
	/**
	 * Kept in step with storedBytes: entry i of storedBytes holds the content of entry i here.
	 */
	private static final List<DocumentDefinition> stored = new ArrayList<>();
	private static final List<byte[]> storedBytes = new ArrayList<>();

	@BeforeClass
	public static void start() throws Exception {
		// Adds the process type and action mappings and the archive, workflow and user entities to
		// the schema CufDb starts.
		sf = CufDb.start(SCHEMA, new String[] { "hbm/ProcessTypesTable.hbm.xml", "hbm/ActionTable.hbm.xml" }, DocumentClass.class, DocumentClassIndex.class, com.valdador.pwfl.archive.DocumentClassAction.class,
				Directory.class, Device.class, WfFile.class, com.valdador.pwfl.archive.WfFileVersion.class,
				com.valdador.pwfl.workflow.activity.ActivityDocument.class, com.valdador.pwfl.workflow.process.ProcessEntity.class,
				com.valdador.pwfl.workflow.activity.ActivityEntity.class, com.valdador.pwfl.workflow.activity.ActivityStateEntity.class,
				com.valdador.pwfl.workflow.activity.ActivityAssignment.class, com.valdador.pwfl.workflow.process.ProcessDefinition.class,
				com.valdador.pwfl.administration.user.User.class, com.valdador.pwfl.administration.user.UserGroup.class,
				com.valdador.pwfl.administration.user.Domain.class, com.valdador.pwfl.administration.structure.Position.class,
				com.valdador.pwfl.administration.structure.OrganizationalUnit.class, com.valdador.pwfl.administration.structure.Role.class);
		Properties shark = TestSchema.sharkProperties(SCHEMA);
		shark.setProperty("DEFAULT_ADMINISTRATOR_USERNAME", "admin");
		shark.setProperty("DEFAULT_ADMINISTRATOR_PASSWORD", "admin");
		// a process with the DocIds variable the task adds its PDF to (the sample process has none)
		shark.setProperty("PackagesToLoad", "classpath:xpdl/documents-test.xpdl");
		Shark.configure(shark);
		// The user the test connects as when creating and starting the process.
		Shark.getInstance().getAdminInterface().getUserGroupAdministration().createUser("Administrators", "tester", "x", "Anna", "Tester", null);
		root = Files.createTempDirectory("export-pdf").toFile();
		// The folder must exist on disk because the archive storage proxy resolves a directory to
		// root plus its name.
		new File(root, "Koszyk").mkdirs();
		Device device = new Device();
		device.setDeviceName("Archiwum_testowe");
		device.setDevicePath(root.getPath() + File.separator);
		Directory dir = new Directory();
		dir.setDirectoryName("Koszyk");
		dir.setDevice(device);
		device.getDirectories().add(dir);
		Session s = sf.openSession();
		s.beginTransaction();
		s.save(device);
		s.getTransaction().commit();
		s.close();
		HibernateTransactionManager tm = TestSchema.transactionManager(sf);
		// getAllDevices answers with the one device; every other call is treated as a path lookup
		// and gives root plus the first argument's directory name.
		beans = TestBeans.install(JobRunner.runnerBeans("transactionManager", tm,
				"archiveStorageService", JobRunner.proxy(ArchiveStorageService.class, (m, a) -> m.equals("getAllDevices") ? Arrays.asList(device)
						: root.getPath() + File.separator + ((Directory) a[0]).getDirectoryName()),
				"documentClassService", JobRunner.proxy(DocumentClassService.class, (m, a) -> {
					// "get" loads the class in its own session, closed before returning; any other
					// call is treated as adding the index a[1] to the class with id a[0], saved
					// through HibernateUtil's session.
					if (m.equals("get")) {
						Session own = sf.openSession();
						try {
							return own.get(DocumentClass.class, (Long) a[0]);
						} finally {
							own.close();
						}
					}
					DocumentClassIndex idx = (DocumentClassIndex) a[1];
					idx.setDocumentClass((DocumentClass) HibernateUtil.getSession().get(DocumentClass.class, (Long) a[0]));
					HibernateUtil.getSession().save(idx);
					return null;
				}), "fileSaver", JobRunner.proxy(FileSaver.class, (m, a) -> {
					// The stream is read fully at save time, and an IOException is rethrown
					// unchecked because the handler can't throw it.
					DocumentDefinition def = (DocumentDefinition) a[0];
					try (InputStream in = def.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
						in.transferTo(out);
						storedBytes.add(out.toByteArray());
					} catch (java.io.IOException e) {
						throw new IllegalStateException(e);
					}
					stored.add(def);
					WfFile f = new WfFile();
					// Ids are 500 plus the count stored so far, so the first PDF gets 501.
					f.setId(500L + stored.size());
					return f;
				})));
	}

	@AfterClass
	public static void stop() throws Exception {
		if (beans != null) {
			beans.close();
		}
		CufDb.stop(SCHEMA, sf);
	}

	@Test
	public void theProcessPdfIsStoredInTheCustomersArchiveClassIndexedByTheProcessId() throws Exception {
		String[] started;
		org.enhydra.shark.api.SharkTransaction t = Shark.getInstance().createTransaction();
		try {
			org.enhydra.shark.api.client.wfservice.SharkConnection c = Shark.getInstance().getSharkConnection();
			c.connect(t, "tester", "", "PlusWorkflow", null);
			org.enhydra.shark.api.client.wfmodel.WfProcess p = c.createProcess(t, "docs", "docs_process");
			p.start(t);
			t.commit();
			// Keeps the process key and the first open activity's key, taken after commit; the
			// transaction is released even on failure.
			started = new String[] { p.key(), p.get_activities_in_state("open").get_next_n_sequence(0)[0].key() };
		} finally {
			t.release();
		}
		ExportProcessToPdfApplication.execute(JobRunner.in("processId", started[0]), JobRunner.in("activityId", started[1]));

		assertEquals(1, stored.size());
		DocumentDefinition def = stored.get(0);
		assertEquals(started[0] + ".pdf", def.getFileName());
		assertEquals("admin", def.getUserName());
		// The first five bytes, read as ISO-8859-1, must start with the PDF signature %PDF.
		assertTrue(new String(storedBytes.get(0), 0, 5, "ISO-8859-1").startsWith("%PDF"));
		assertEquals(0, new File(root, "Koszyk").list().length);
		// The DocIds value 5,,6 is expected to get ",501" appended, 501 being the id the file
		// saver proxy returned.
		assertEquals("5,,6,501", SharkClientFunctions.getProcessContextMap(started[0]).get("DocIds"));
		Session s = sf.openSession();
		try {
			// The class the task created is looked up by name; the definition's class id and its
			// processId index must match it, and some index must hold the value 5,,6.
			DocumentClass dc = (DocumentClass) s.createQuery("from DocumentClass where name = :n").setParameter("n", "Archiwum procesów ENG")
					.uniqueResult();
			assertEquals(dc.getId(), def.getDocumentClassId());
			Long processIdIndex = (Long) s.createQuery("select i.id from DocumentClassIndex i where i.documentClass.id = :dc and i.name = 'processId'")
					.setParameter("dc", dc.getId()).uniqueResult();
			assertEquals(started[0], def.getIndexes().get(processIdIndex));
			assertTrue(def.getIndexes().toString(), def.getIndexes().containsValue("5,,6"));
		} finally {
			s.close();
		}
	}
}
