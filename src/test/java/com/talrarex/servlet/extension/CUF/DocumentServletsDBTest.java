/*
 * Runs the document upload and tooltip servlets against a real test schema. The class setup
 * creates the schema, a document class named Umowy with its index table, and a FileSaverImpl whose
 * fields are set by reflection. Most of those fields are proxies that read from the current
 * Hibernate session or build plain entities from their arguments. The saver is then registered
 * together with the transaction manager. Each test posts a multipart upload through attach, which
 * stores the file under a temporary directory and adds the ActivityDocument passed to the attach
 * service to the shared attached list. The tooltip test then asks for the picture of a stored file
 * by its id.
 */
package com.talrarex.servlet.extension.CUF;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrarex.database.TestSchema;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.hibernate.SpringOrThreadSessionContext;
import com.talrarex.util.JobRunner;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassAction;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.FileSaverImpl;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.WfFileVersion;
import com.valdador.pwfl.archive.internal.WfFileDaoImpl;
import com.valdador.pwfl.transaction.InternalSharkTransactionManager;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.TestBeans;
import com.valdador.pwfl.workflow.activity.ActivityDocument;
import com.valdador.pwfl.workflow.activity.ActivityDocumentService;
import com.valdador.pwfl.workflow.activity.ActivityEntity;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.ProcessEntity;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.enhydra.shark.Shark;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;
import org.springframework.orm.hibernate4.HibernateTransactionManager;

/**
 * The 006 document servlets on the archive's own FileSaver over the database: a file posted to a task is stored in
 * its class's folder and attached to the task (AttachDocumentToProcess), and the tooltip of the stored document is
 * the picture of its first page at the asked size (ShowDocToolTip).
 */
public class DocumentServletsDBTest {

	/**
	 * The schema is created in start and dropped in stop, so it lives for the whole class.
	 */
	private static final String SCHEMA = "test_r5t6b_doc_servlets";
	private static SessionFactory sessionFactory;
	private static TestBeans beans;
	private static File dir;
	/**
	 * Every ActivityDocument handed to the ads proxy is added here. The list is static and shared
	 * by both tests, so a test reads its last element rather than a fixed index.
	 */
	private static final List<ActivityDocument> attached = new ArrayList<>();

	/**
	 * Looks the field up on FileSaverImpl and not on the target's class, so it works only for
	 * fields declared there.
	 */
	private static void inject(Object target, String field, Object value) throws Exception {
		Field f = FileSaverImpl.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(target, value);
	}

	@BeforeClass
	public static void start() throws Exception {
		TestSchema.create(SCHEMA, "src/main/resources/sql/10-shark.sql", "src/main/resources/sql/20-rights.sql");
		Shark.configure(TestSchema.sharkProperties(SCHEMA));
		// With "update", Hibernate creates the tables of the listed mapped classes. The extra
		// property sets the class Hibernate uses to find the current session.
		Configuration cfg = TestSchema.configuration(SCHEMA, "update", WfFile.class, WfFileVersion.class, DocumentClass.class,
				DocumentClassIndex.class, DocumentClassAction.class, Directory.class, Device.class, com.talrarex.database.files.Files.class, ActivityDocument.class, ProcessEntity.class,
				ActivityEntity.class, com.valdador.pwfl.workflow.activity.ActivityStateEntity.class, com.valdador.pwfl.workflow.activity.ActivityAssignment.class,
				com.valdador.pwfl.workflow.process.ProcessDefinition.class, User.class, com.valdador.pwfl.administration.user.UserGroup.class,
				com.valdador.pwfl.administration.user.Domain.class, com.valdador.pwfl.administration.structure.Position.class,
				com.valdador.pwfl.administration.structure.OrganizationalUnit.class, com.valdador.pwfl.administration.structure.Role.class)
				.setProperty("hibernate.current_session_context_class", SpringOrThreadSessionContext.class.getName());
		sessionFactory = TestSchema.sessionFactory(cfg);
		HibernateTransactionManager tm = TestSchema.transactionManager(sessionFactory);
		// Every stored file goes under this temporary directory, because the dcs proxy returns it
		// as the folder of any document class.
		dir = Files.createTempDirectory("r5t6b").toFile();

		Session s = sessionFactory.openSession();
		s.beginTransaction();
		DocumentClass dc = new DocumentClass();
		dc.setName("Umowy");
		s.save(dc);
		// Builds the index table name from the class's generated id, so with id 7 it is
		// pm_idx0007. It must run after save so that the id exists, and in the same transaction.
		s.createSQLQuery("create table pm_idx000" + dc.getId() + " (id bigserial primary key, fileid int8 unique, "
				+ "expiretion_date timestamp, expired integer default 0)").executeUpdate();
		s.getTransaction().commit();
		s.close();

		FileSaverImpl saver = new FileSaverImpl();
		inject(saver, "fDao", new WfFileDaoImpl());
		// Any call on this proxy returns the current Hibernate session.
		inject(saver, "ct", JobRunner.proxy(QueryExecutor.class, (m, a) -> HibernateUtil.getSession()));
		// Every call on the transaction manager proxy answers false.
		inject(saver, "txManager", JobRunner.proxy(InternalSharkTransactionManager.class, (m, a) -> false));
		// getFullPathForDocClass answers the temporary directory. Any other method loads a
		// DocumentClass whose id is its first argument, which must be a Long or the cast fails.
		inject(saver, "dcs", JobRunner.proxy(DocumentClassService.class, (m, a) -> m.equals("getFullPathForDocClass")
				? dir.getPath() : HibernateUtil.getSession().get(DocumentClass.class, (Long) a[0])));
		// convertIndexTypes answers an empty map. Any other method loads the WfFile with the id
		// given as the first argument.
		inject(saver, "fs", JobRunner.proxy(FileService.class, (m, a) -> m.equals("convertIndexTypes") ? new java.util.HashMap<>()
				: HibernateUtil.getSession().get(WfFile.class, (Long) a[0])));
		// Each call builds a new, unsaved User whose user name is the first argument.
		inject(saver, "us", JobRunner.proxy(UserService.class, (m, a) -> {
			User u = new User();
			u.setUserName((String) a[0]);
			return u;
		}));
		inject(saver, "ps", JobRunner.proxy(ProcessService.class, (m, a) -> {
			ProcessEntity p = new ProcessEntity();
			p.setProcessId((String) a[0]);
			return p;
		}));
		// Unlike the process proxy, the activity id is taken from the second argument.
		inject(saver, "as", JobRunner.proxy(ActivityService.class, (m, a) -> {
			ActivityEntity e = new ActivityEntity();
			e.setActivityId((String) a[1]);
			return e;
		}));
		// Records the document and answers null whether add returns true or false.
		inject(saver, "ads", JobRunner.proxy(ActivityDocumentService.class, (m, a) -> attached.add((ActivityDocument) a[0]) ? null : null));
		// The saver is registered under the name fileSaver and the manager under
		// transactionManager.
		beans = TestBeans.install("transactionManager", tm, "fileSaver", saver);
	}

	@AfterClass
	public static void stop() throws Exception {
		if (beans != null) {
			beans.close();
		}
		if (sessionFactory != null) {
			sessionFactory.close();
		}
		// Empty properties replace the schema's Shark settings before the schema is dropped.
		Shark.configure(new Properties());
		TestSchema.drop(SCHEMA);
		// deleteQuietly does not throw when the directory is missing or cannot be removed.
		org.apache.commons.io.FileUtils.deleteQuietly(dir);
	}

	/** Posts the file as the task form's upload does; the servlet's JSON answer. */
	private static JSONObject attach(String name, String content) throws Exception {
		// The servlet context's resource base is the temporary directory.
		MockServletContext context = new MockServletContext("file:" + dir.getAbsolutePath());
		MockHttpServletRequest request = new MockHttpServletRequest(context, "POST", "/CUF.AttachDocumentToProcess.customServlet");
		request.setServletPath("/CUF.AttachDocumentToProcess.customServlet");
		request.setParameter("processId", "proc-1");
		request.setParameter("activityId", "act-1");
		request.setParameter("docClassName", "Umowy");
		request.setParameter("description", "Umowa najmu");
		// The boundary XyZ must match the markers written into the body below.
		request.setContentType("multipart/form-data; boundary=XyZ");
		// The file name carries a Windows path, while the first test expects orgFileName to be
		// umowa.txt, so only the last path segment is expected to survive.
		request.setContent(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"C:\\skany\\" + name + "\"\r\n"
				+ "Content-Type: text/plain\r\n\r\n" + content + "\r\n--XyZ--\r\n").getBytes(StandardCharsets.UTF_8));
		MockHttpServletResponse response = new MockHttpServletResponse();
		new AttachDocumentToProcess().service(request, response);
		return new JSONObject(response.getContentAsString());
	}

	@Test
	public void thePostedFileIsStoredInItsClassAndAttachedToTheTask() throws Exception {
		JSONObject answer = attach("umowa.txt", "Umowa najmu lokalu");
		assertTrue(answer.toString(), answer.getBoolean("success"));
		assertEquals("umowa.txt", answer.getString("orgFileName"));
		// A file stored for the first time is expected to answer version 1.
		assertEquals("1", answer.getString("version"));
		// The last element is used because the other test may have added to the shared list first.
		ActivityDocument ad = attached.get(attached.size() - 1);
		assertEquals(answer.getLong("fileId"), ad.getFile().getId().longValue());
		assertEquals("proc-1", ad.getProcess().getProcessId());
		assertEquals("act-1", ad.getActivity().getActivityId());
		WfFile stored = ad.getFile();
		assertEquals("Umowa najmu", stored.getDescription());
		// The stored bytes are read back from the WfFile's path and system file name and must
		// equal the posted text.
		assertEquals("Umowa najmu lokalu", new String(Files.readAllBytes(new File(stored.getPath(), stored.getSystemFileName()).toPath()),
				StandardCharsets.UTF_8));
	}

	@Test
	public void theTooltipOfAStoredDocumentIsItsFirstPageAtTheAskedSize() throws Exception {
		long fileId = attach("notatka.txt", "Notatka ze spotkania").getLong("fileId");
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/CUF.ShowDocToolTip.customServlet");
		MockHttpSession session = new MockHttpSession();
		// The session carries the username attribute for the servlet.
		session.setAttribute("username", "anna");
		request.setSession(session);
		request.addHeader("user-agent", "Mozilla/5.0 (X11; Linux x86_64)");
		request.setParameter("fileId", String.valueOf(fileId));
		request.setParameter("width", "120");
		request.setParameter("height", "90");
		MockHttpServletResponse response = new MockHttpServletResponse();
		new ShowDocToolTip().service(request, response);
		// The response bytes are decoded as an image, and its size must match the width 120 and
		// height 90 asked for.
		BufferedImage page = ImageIO.read(new ByteArrayInputStream(response.getContentAsByteArray()));
		assertEquals(120, page.getWidth());
		assertEquals(90, page.getHeight());
		assertEquals("image/png", response.getContentType());
		// The Content-Disposition header names the original file name without the path.
		assertEquals("filename=\"notatka.txt\"", response.getHeader("Content-Disposition"));
	}
}
