/*
 * Starts the program's root Spring context on a schema of its own and exercises the archive web
 * service in three ways: through its servlet with hand-built SOAP envelopes, through
 * ArchiveServicesImpl directly, and through the CopyArchive task. The task needs an HTTP endpoint,
 * so start puts a JDK HttpServer on a free local port; its handler copies each exchange into a
 * mock servlet request and copies the servlet's answer back. start fills the static context,
 * servlet and server that every test uses. stop closes them, restores the previous Spring context
 * and the configured flag, clears the plugin directory property and Shark's settings, and drops
 * the schema.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;
import java.util.Random;

import org.enhydra.shark.Shark;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

import com.sun.net.httpserver.HttpServer;
import com.talrarex.CUF.util.extension.ArchiveServices;
import com.talrarex.database.TestSchema;
import com.talrarex.services.CUF.ArchiveServicesImpl;
import com.talrarex.services.CUF.ArchiveServicesWebServiceServlet;
import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.IndexType;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.plugin.framework.PluginFramework;

/**
 * The archive web service as the program publishes it (ArchiveServicesWebServiceServlet at
 * /services/ArchiveServices, calls checked by ArchiveRestrictionHandler) on the archive of the program's root
 * context over a schema of its own, and the CopyArchive task copying a document of class Zrodlo into class Cel of
 * "the other system", which is this program's own service on 127.0.0.1 (a JDK HTTP server handing each request
 * to the servlet); a file saved through the service comes back whole.
 */
public class CopyArchiveBetweenWorkflowsDBTest {

	/**
	 * Schema given to startProgram and dropped in stop.
	 */
	private static final String SCHEMA = "test_copy_archive";
	/**
	 * Namespace bound to the a prefix of every operation element that soap builds.
	 */
	private static final String NS = "http://CUF.services.talrarex.com";

	private static XmlWebApplicationContext context;
	/**
	 * The application context SpringContext held before start; stop puts it back once the test
	 * context is closed.
	 */
	private static ApplicationContext previous;
	private static ArchiveServicesWebServiceServlet servlet;
	private static HttpServer server;
	/**
	 * The value of the configured flag from before start, written back in stop.
	 */
	private static boolean wasConfigured;

	@BeforeClass
	public static void start() throws Exception {
		// Captured before startProgram so that the earlier context is not lost when the program's
		// context takes its place.
		previous = SpringContext.getInstance();
		context = com.talrarex.servlet.extension.SAPContentServerDBTest.startProgram(SCHEMA);
		// as the started program is once PlusWorkflowListener has run PlusWorkflow.configure (the service reads Shark's settings
		// file itself otherwise)
		wasConfigured = configured(true);

		// Must come before docClass, which stores each class in the first directory that
		// getAllDirectories returns.
		com.talrarex.servlet.extension.SAPContentServerDBTest.createArchiveDirectory(context, "dokumenty");
		docClass("Zrodlo");
		docClass("Cel");

		servlet = new ArchiveServicesWebServiceServlet();
		servlet.init(new MockServletConfig(new MockServletContext(), "archiveServices"));
		// Port 0 lets the system pick a free port, which the copy test reads back through
		// getAddress; a backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every exchange becomes a POST to the servlet path whatever its method, with its
		// Content-Type and its whole body copied over.
		server.createContext("/services/ArchiveServices", exchange -> {
			MockHttpServletRequest request = new MockHttpServletRequest("POST", "/services/ArchiveServices");
			request.setServletPath("/services/ArchiveServices");
			request.setContentType(exchange.getRequestHeaders().getFirst("Content-Type"));
			request.setContent(exchange.getRequestBody().readAllBytes());
			MockHttpServletResponse response = new MockHttpServletResponse();
			try {
				servlet.service(request, response);
			} catch (Exception e) {
				// Servlet exceptions are wrapped in IOException, the only checked exception the
				// handler may throw.
				throw new IOException(e);
			}
			byte[] body = response.getContentAsByteArray();
			exchange.getResponseHeaders().set("Content-Type", response.getContentType());
			// The status and exact body length have to be sent before the body is written.
			exchange.sendResponseHeaders(response.getStatus(), body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	/**
	 * Creates a class stored in the first archive directory, then gives it one STRING index named
	 * numer; the index is added by the id that createDocumentClass left on dc.
	 */
	private static DocumentClass docClass(String name) {
		DocumentClassService classes = context.getBean(DocumentClassService.class);
		DocumentClass dc = new DocumentClass();
		dc.setName(name);
		dc.setDescription("Klasa " + name);
		dc.setDirectory(context.getBean(ArchiveStorageService.class).getAllDirectories().get(0));
		classes.createDocumentClass(dc);
		DocumentClassIndex index = new DocumentClassIndex();
		index.setName("numer");
		index.setType(IndexType.STRING);
		classes.addIndexToDocumentClass(dc.getId(), index);
		return dc;
	}

	@AfterClass
	public static void stop() throws Exception {
		// The null checks let stop tidy up after a start that failed partway.
		if (server != null) {
			server.stop(0);
		}
		if (context != null) {
			context.close();
			new SpringContext().setApplicationContext(previous);
		}
		// Restores the flag even if start failed after changing it.
		configured(wasConfigured);
		System.clearProperty(PluginFramework.DIRECTORY_PROPERTY);
		Shark.configure(new Properties());
		TestSchema.drop(SCHEMA);
	}

	/** Marks the program configured or not; whether it was. */
	private static boolean configured(boolean configured) throws Exception {
		// Reads and then sets the private static flag by reflection, with a null target because
		// the field is static.
		java.lang.reflect.Field field = com.talrarex.util.PlusWorkflow.class.getDeclaredField("systemConfigured");
		field.setAccessible(true);
		boolean was = field.getBoolean(null);
		field.set(null, configured);
		return was;
	}

	/** A SOAP call of the operation through the servlet, as the other system's XFire client sends it. */
	private static MockHttpServletResponse soap(String operation, String... params) throws Exception {
		// Parameters become elements in0, in1, and so on, in order, with their text inserted as
		// given; for example ("X", "admin", "pw") gives <a:in0>admin</a:in0><a:in1>pw</a:in1>
		// inside <a:X>.
		StringBuilder args = new StringBuilder();
		for (int i = 0; i < params.length; i++) {
			args.append("<a:in").append(i).append('>').append(params[i]).append("</a:in").append(i).append('>');
		}
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/services/ArchiveServices");
		request.setServletPath("/services/ArchiveServices");
		request.setContentType("text/xml; charset=UTF-8");
		request.setContent(("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:a=\"" + NS + "\"><soap:Body><a:"
				+ operation + ">" + args + "</a:" + operation + "></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8));
		MockHttpServletResponse response = new MockHttpServletResponse();
		// Calls the servlet directly, without the HTTP server, so the response is read from the
		// mock object.
		servlet.service(request, response);
		return response;
	}

	private static long classId(String name) {
		return context.getBean(DocumentClassService.class).getDocumentClass(name).getId();
	}

	@Test
	public void theServiceListsTheDocumentClassesOfTheArchive() throws Exception {
		MockHttpServletResponse classes = soap("GetArchiveDocClasses", "admin", "admin");
		assertEquals(classes.getContentAsString(), 200, classes.getStatus());
		String answer = classes.getContentAsString();
		// Each class of the archive appears in the answer as its id, a semicolon and its name.
		assertTrue(answer, answer.contains(classId("Zrodlo") + ";Zrodlo") && answer.contains(classId("Cel") + ";Cel"));
	}

	@Test
	public void theRestrictionHandlerRefusesAWrongPasswordAndTheOperationsItDoesNotKnow() throws Exception {
		// The restriction handler's refusals come back as status 500, with the reason given in the
		// response body.
		MockHttpServletResponse wrong = soap("GetArchiveDocClasses", "admin", "wrong");
		assertEquals(500, wrong.getStatus());
		assertTrue(wrong.getContentAsString(), wrong.getContentAsString().contains("Brak autoryzacji"));
		MockHttpServletResponse unknown = soap("ValidateLogin", "admin", "admin");
		assertEquals(500, unknown.getStatus());
		assertTrue(unknown.getContentAsString(), unknown.getContentAsString().contains("nie umożliwia wykoniania metody ValidateLogin"));
	}

	/** The XML reader hands the base64 text over in pieces; the service reads it whole (a coalescing reader). */
	@Test
	public void aFileOf12000BytesSavedThroughTheServiceComesBackWhole() throws Exception {
		// A fixed seed of 7 gives the same 12000 bytes on every run; the base64 form is long
		// enough to reach the service in several pieces.
		byte[] content = new byte[12000];
		new Random(7).nextBytes(content);
		MockHttpServletResponse saved = soap("SaveDocumentInArchive", "admin", "admin", String.valueOf(docClass("Umowy").getId()), "umowa.bin",
				"12000", "1", "Umowa", "", Base64.getEncoder().encodeToString(content));
		assertEquals(saved.getContentAsString(), 200, saved.getStatus());
		// Pulls the number out of the out element of the envelope; (?s) lets .* cross line breaks,
		// and if nothing matches, replaceAll returns the whole text and the lookup fails.
		String fileId = saved.getContentAsString().replaceAll("(?s).*<ns1:out>(-?\\d+)</ns1:out>.*", "$1");
		assertArrayEquals(content, new ArchiveServicesImpl().GetDocument("admin", "admin", fileId).getAbContent());
	}

	@Test
	public void copyArchiveSendsTheDocumentToTheClassOfTheOtherSystem() throws Exception {
		ArchiveServicesImpl archive = new ArchiveServicesImpl();
		String source = String.valueOf(classId("Zrodlo"));
		byte[] content = "faktura FV/1".getBytes(StandardCharsets.UTF_8);
		int fileId = archive.SaveDocumentInArchive("admin", "admin", source, "faktura.txt", "12", "1", "Faktura", "", content);
		assertTrue(fileId > 0);
		Long indexId = context.getBean(com.valdador.pwfl.archive.DocumentClassIndexFinder.class).findByDocumentClass(classId("Zrodlo")).get(0).getId();
		// The index value is sent as indexId=value; 0 is the success answer.
		assertEquals(0, archive.SaveIndeciesInArchive("admin", "admin", source, String.valueOf(fileId), new String[] { indexId + "=FV/1" }, "NEWFILE"));
		// The answer -1 before the copy shows that Cel holds no matching document, so a match
		// afterwards can only come from the task.
		assertEquals("-1", archive.DoesDocumentExistInDocClass("admin", "admin", "Cel", new String[] { "numer=FV/1" }));

		// The URL points at the local server on the port the system chose in start.
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/services/ArchiveServices";
		// The date range from 2000 to 2999 covers the time of the save above, so the document is
		// picked up whatever day the test runs.
		TaskRunner.run(CopyArchiveBetweenWorkflows.class, "CopyArchive", "Zrodlo", "Cel", url, "ALL", "2000-01-01 00:00:00", "2999-12-31 23:59:59",
				"NEWFILE", "admin", "admin");

		String copied = archive.DoesDocumentExistInDocClass("admin", "admin", "Cel", new String[] { "numer=FV/1" });
		assertNotEquals("-1", copied);
		// The copy is read back by the id that the existence check returned and must match the
		// original bytes.
		assertArrayEquals(content, archive.GetDocument("admin", "admin", copied).getAbContent());
	}

	/** The search and the existence check answer the files of the class that the caller may read, not all that the class holds. */
	@Test
	public void findDocumentsAndTheExistenceCheckGiveTheFilesOnlyToAReaderOfTheClass() throws Exception {
		ArchiveServicesImpl archive = new ArchiveServicesImpl();
		// A class of its own, so documents saved by other tests cannot match the search.
		DocumentClass dc = docClass("Szukane");
		String classId = String.valueOf(dc.getId());
		int fileId = archive.SaveDocumentInArchive("admin", "admin", classId, "faktura.txt", "5", "1", "Faktura", "", "FV/5".getBytes(StandardCharsets.UTF_8));
		Long indexId = context.getBean(com.valdador.pwfl.archive.DocumentClassIndexFinder.class).findByDocumentClass(dc.getId()).get(0).getId();
		assertEquals(0, archive.SaveIndeciesInArchive("admin", "admin", classId, String.valueOf(fileId), new String[] { indexId + "=FV/5" }, "NEWFILE"));
		assertEquals(String.valueOf(fileId), archive.FindDocuments("admin", "admin", "Szukane", "", "", new String[] { "numer=FV/5" }));
		// The same search by a caller without read access to the class answers an empty string
		// instead of the file id.
		assertEquals("", archive.FindDocuments("jan", "jan", "Szukane", "", "", new String[] { "numer=FV/5" }));
		assertEquals(String.valueOf(fileId), archive.DoesDocumentExistInDocClass("admin", "admin", "Szukane", new String[] { "numer=FV/5" }));
		// The existence check answers -1 to that caller as well.
		assertEquals("-1", archive.DoesDocumentExistInDocClass("jan", "jan", "Szukane", new String[] { "numer=FV/5" }));
	}

	/** A date index given as day.month.year, or with a time as the CopyArchive task sends a timestamp column, is stored as that day. */
	@Test
	public void aDateIndexIsStoredAsTheDayItNames() throws Exception {
		DocumentClass dc = docClass("Terminy");
		DocumentClassIndex date = new DocumentClassIndex();
		date.setName("termin");
		date.setType(IndexType.DATE);
		// The class now has two indexes, the numer index that docClass adds and this DATE index.
		context.getBean(DocumentClassService.class).addIndexToDocumentClass(dc.getId(), date);
		ArchiveServicesImpl archive = new ArchiveServicesImpl();
		String classId = String.valueOf(dc.getId());
		// The same day in two forms: day.month.year, and a timestamp with a time and fraction.
		String[] values = { "15.03.2020", "2020-03-15 00:00:00.0" };
		for (String value : values) {
			String fileId = String.valueOf(archive.SaveDocumentInArchive("admin", "admin", classId, "termin.txt", "6", "1", "Termin", "",
					"termin".getBytes(StandardCharsets.UTF_8)));
			assertEquals(value, 0, archive.SaveIndeciesInArchive("admin", "admin", classId, fileId, new String[] { date.getId() + "=" + value }, "NEWFILE"));
			// Each form has to come back as the index name, "=" and the day in year-month-day
			// form.
			assertEquals(value, "termin=2020-03-15", ArchiveServices.PrepareIndeciesValuesForKeys(classId, fileId, "termin")[0]);
		}
	}
}
