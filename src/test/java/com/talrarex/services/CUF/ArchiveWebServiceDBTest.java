/*
 * Builds a throwaway schema holding one document class, one string index and a file stored in two
 * versions, then drives the archive service and the download servlet against it. Setup writes both
 * versions' bytes to a temp directory: plain text for version one and a generated Word document
 * for version two. It saves the entities in one transaction, creates the class's index table with
 * raw SQL, and installs proxy beans for reading files, for document data and for transactions. The
 * three tests share the static ids that setup records. Teardown closes the beans and the session
 * factory before it drops the schema.
 */
package com.talrarex.services.CUF;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrarex.CUF.util.objects.DocumentVersions;
import com.talrarex.database.TestSchema;
import com.talrarex.database.hibernate.SpringOrThreadSessionContext;
import com.talrarex.servlet.extension.CUF.DownloadFile;
import com.talrarex.util.DocumentData;
import com.talrarex.util.IndexData;
import com.talrarex.util.Tools;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassAction;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentDataService;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.IndexType;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.WfFileVersion;
import com.valdador.pwfl.util.TestBeans;
import com.valdador.pwfl.workflow.activity.ActivityAssignment;
import com.valdador.pwfl.workflow.activity.ActivityDocument;
import com.valdador.pwfl.workflow.activity.ActivityEntity;
import com.valdador.pwfl.workflow.activity.ActivityStateEntity;
import com.valdador.pwfl.workflow.process.ProcessDefinition;
import com.valdador.pwfl.workflow.process.ProcessEntity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.orm.hibernate4.HibernateTransactionManager;

/**
 * The archive web service (ArchiveServicesImpl) on a document of two versions, and the CUF download servlet
 * (DownloadFile) handing out its Word file with the document's index values as custom properties.
 */
public class ArchiveWebServiceDBTest {

	/**
	 * Setup creates the schema under this name and teardown drops it under the same name, so
	 * teardown removes exactly what setup made.
	 */
	private static final String SCHEMA = "test_archive_ws";
	private static SessionFactory sessionFactory;
	private static TestBeans beans;
	private static File dir;
	/**
	 * These ids are assigned after the commit, when the database has generated them. The proxy
	 * handlers read them at call time to pick which file and which document data to return.
	 */
	private static long firstId;
	private static long newestId;
	private static long docClassId;

	@BeforeClass
	public static void create() throws Exception {
		TestSchema.create(SCHEMA);
		// The "create" mode builds tables for exactly the listed entity classes. The
		// current-session context is set to SpringOrThreadSessionContext, so code under test that
		// asks the factory for its current session goes through that class.
		Configuration cfg = TestSchema.configuration(SCHEMA, "create", WfFile.class, WfFileVersion.class, DocumentClass.class,
				DocumentClassIndex.class, DocumentClassAction.class, Directory.class, Device.class, ActivityDocument.class,
				ProcessEntity.class, ActivityEntity.class, ActivityStateEntity.class, ActivityAssignment.class, ProcessDefinition.class,
				User.class, UserGroup.class, Domain.class, Position.class, OrganizationalUnit.class, Role.class)
				.setProperty("hibernate.current_session_context_class", SpringOrThreadSessionContext.class.getName());
		sessionFactory = TestSchema.sessionFactory(cfg);
		HibernateTransactionManager tm = TestSchema.transactionManager(sessionFactory);

		// The temp directory stands in for archive storage. Each WfFile made by file() points its
		// path here, and the file-service proxy opens "v1" or "v2" from here.
		dir = Files.createTempDirectory("archive").toFile();
		Files.write(new File(dir, "v1").toPath(), "first draft".getBytes());
		ByteArrayOutputStream docx = new ByteArrayOutputStream();
		// The generated document has a single paragraph, "Invoice". The download test later checks
		// that text to show the body arrived intact next to the added properties.
		try (XWPFDocument word = new XWPFDocument()) {
			word.createParagraph().createRun().setText("Invoice");
			word.write(docx);
		}
		Files.write(new File(dir, "v2").toPath(), docx.toByteArray());

		Session s = sessionFactory.openSession();
		s.beginTransaction();
		DocumentClass dc = new DocumentClass();
		dc.setName("Faktury");
		s.save(dc);
		DocumentClassIndex idx = new DocumentClassIndex();
		idx.setName("numer");
		idx.setType(IndexType.STRING);
		idx.setDocumentClass(dc);
		s.save(idx);
		// The system file name is the name on disk. The first file maps to v1 and the newest file
		// maps to v2.
		WfFile first = file(dc, "faktura.txt", "v1");
		WfFile newest = file(dc, "faktura.docx", "v2");
		// Both version rows name the newest file as newest, and only v2 names the first file as
		// its parent. Each file points back to its own version row, and the numbers 1 and 2 give
		// the order that the version test expects.
		WfFileVersion v1 = new WfFileVersion();
		v1.setFile(first);
		v1.setNewestFile(newest);
		v1.setVersion(1);
		first.setVersion(v1);
		WfFileVersion v2 = new WfFileVersion();
		v2.setFile(newest);
		v2.setNewestFile(newest);
		v2.setParentFile(first);
		v2.setVersion(2);
		newest.setVersion(v2);
		s.save(newest);
		s.save(first);
		// The index table is named from the class id and holds one varchar column named from the
		// index id. Only the newest file gets a row, holding "FV/7"; the first file has none.
		s.createSQLQuery("create table pm_idx000" + dc.getId() + " (id bigserial primary key, fileid int8 unique, "
				+ "expiretion_date timestamp, expired integer default 0, idx000" + idx.getId() + " varchar(4000))").executeUpdate();
		s.createSQLQuery("insert into pm_idx000" + dc.getId() + " (fileid, idx000" + idx.getId() + ") values (:f, 'FV/7')")
				.setParameter("f", newest.getId()).executeUpdate();
		s.getTransaction().commit();
		s.close();
		firstId = first.getId();
		newestId = newest.getId();
		docClassId = dc.getId();

		// This JDK dynamic proxy answers only getFileInputStream. An id equal to firstId opens v1
		// and any other id opens v2; the (Long) cast unboxes, so the comparison is by value. Any
		// other method throws, so the test fails loudly if the code under test calls something
		// unexpected.
		FileService files = (FileService) Proxy.newProxyInstance(FileService.class.getClassLoader(), new Class<?>[] { FileService.class },
				(proxy, method, args) -> {
					if (method.getName().equals("getFileInputStream")) {
						return new FileInputStream(new File(dir, (Long) args[0] == firstId ? "v1" : "v2"));
					}
					throw new UnsupportedOperationException(method.getName());
				});
		DocumentDataService documents = (DocumentDataService) Proxy.newProxyInstance(DocumentDataService.class.getClassLoader(),
				new Class<?>[] { DocumentDataService.class }, (proxy, method, args) -> {
					// Both checks use equals on boxed arguments, so they match only when the class
					// id and file id arrive as Long values equal to docClassId and newestId. That
					// pair gets a single index "numer" = "FV/7", and every other call gets null.
					if (method.getName().equals("getDocumentDataByFileId") && args[0].equals(docClassId) && args[1].equals(newestId)) {
						DocumentData data = new DocumentData();
						IndexData number = new IndexData();
						number.setName("numer");
						number.setValue("FV/7");
						ArrayList<IndexData> indexes = new ArrayList<IndexData>();
						indexes.add(number);
						data.setAlIndecies(indexes);
						return data;
					}
					return null;
				});
		// The three beans are registered under these names, and the handle is kept so teardown can
		// close it.
		beans = TestBeans.install("transactionManager", tm, "fileService", files, "documentDataService", documents);
	}

	/**
	 * The path ends with a separator, so the path followed by the system name gives the file
	 * inside dir. The entity is only built here; setup saves it.
	 */
	private static WfFile file(DocumentClass dc, String name, String systemName) {
		WfFile f = new WfFile();
		f.setFileName(name);
		f.setSystemFileName(systemName);
		f.setPath(dir.getPath() + File.separator);
		f.setFileDate(new Date());
		f.setDocumentClass(dc);
		return f;
	}

	@AfterClass
	public static void drop() throws Exception {
		// The null checks let teardown still reach the schema drop when setup failed before beans
		// or the factory were assigned.
		if (beans != null) {
			beans.close();
		}
		if (sessionFactory != null) {
			sessionFactory.close();
		}
		TestSchema.drop(SCHEMA);
	}

	@Test
	public void theServiceGivesEveryVersionOfTheDocumentOldestFirstWithItsContent() {
		// The expected result is two versions, oldest first. Version 1's content is read through
		// the proxy from v1 ("first draft"). Version 2 carries the newest file's name and the
		// index value that the document-data proxy returned for it.
		DocumentVersions versions = new ArchiveServicesImpl().GetAllDocumentVersions("admin", "secret", String.valueOf(newestId));
		assertEquals(2, versions.getVersions().length);
		assertEquals("1", versions.getVersions()[0].getSVersion());
		assertArrayEquals("first draft".getBytes(), versions.getVersions()[0].getAbContent());
		assertEquals("2", versions.getVersions()[1].getSVersion());
		assertEquals("faktura.docx", versions.getVersions()[1].getSFileName());
		assertEquals("FV/7", versions.getVersions()[1].getMIndexes().get("numer"));
	}

	@Test
	public void theServiceReplacesTheContentOfTheFileItself() throws Exception {
		// The test overwrites v1 on disk. The finally block writes back the original bytes so the
		// version test still reads "first draft", whatever order the tests run in.
		File old = new File(dir, "v1");
		byte[] before = Files.readAllBytes(old.toPath());
		try {
			assertTrue(new ArchiveServicesImpl().UpdateDocumentContent("admin", "secret", String.valueOf(firstId), "second draft".getBytes()));
			assertArrayEquals("second draft".getBytes(), Files.readAllBytes(old.toPath()));
		} finally {
			Files.write(old.toPath(), before);
		}
	}

	@Test
	public void theDownloadHandsOutTheWordFileWithTheIndexValuesAsCustomProperties() throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest("GET", "/DownloadFile");
		// The servlet receives the file id Base64-encoded through Tools.encodeStringBase64, not as
		// a plain number.
		req.setParameter("fileId", Tools.encodeStringBase64(String.valueOf(newestId)));
		MockHttpServletResponse resp = new MockHttpServletResponse();
		new DownloadFile().doGet(req, resp);
		assertTrue(resp.getHeader("Content-Disposition"), resp.getHeader("Content-Disposition").contains("filename=\"faktura.docx\""));
		// The body is parsed as a docx. The custom property "numer" must hold the index value, and
		// the first paragraph must still read "Invoice".
		try (XWPFDocument word = new XWPFDocument(new ByteArrayInputStream(resp.getContentAsByteArray()))) {
			assertEquals("FV/7", word.getProperties().getCustomProperties().getProperty("numer").getLpwstr());
			assertEquals("Invoice", word.getParagraphs().get(0).getText());
		}
	}
}
