/*
 * Writes a small text file to a temporary folder and describes it by a WfFile whose version points
 * back at it. It installs four beans: a proxy FileService, a search cache recording that the
 * session's user found file 7, a hook cache, and an upper-casing read hook. Two GET requests from
 * that user for file 7 then show what the controller sends. The body is the hook's output, the
 * name appears in Content-Disposition, and the second request leaves the hook's run count at one.
 */
package com.valdador.pwfl.web.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdador.pwfl.administration.archive.DocumentHookCache;
import com.valdador.pwfl.archive.DocumentSearchCache;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.WfFileVersion;
import com.valdador.pwfl.util.TestBeans;
import com.valdador.pwfl.workflow.support.ReadFileEvent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * A file of the archive sent by /api/documents/get/… (DocumentController, ShowFileServlet): to a user who found it
 * in a search, as the read hooks made it, once through the hooks for the page and the download.
 */
public class DocumentControllerTest {

	/**
	 * JUnit creates the folder before each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder disk = new TemporaryFolder();

	/** A read hook that upper-cases the file and counts its runs. */
	public static class UpperCase implements ReadFileEvent {
		/**
		 * Counted so the test can tell whether a second request ran the hook again.
		 */
		int runs;

		@Override
		public java.io.InputStream execute(java.io.InputStream is, WfFile wfFile, String mimeType, String processId,
				String activityId, String userName) throws Exception {
			runs++;
			// Reads the whole stream as UTF-8 and returns a new stream of the upper-cased text;
			// "hello world" becomes "HELLO WORLD".
			return new ByteArrayInputStream(IOUtils.toString(is, StandardCharsets.UTF_8).toUpperCase().getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Builds a GET for the document name, with the user in the session and the id as the fileId
	 * parameter. It calls the controller method directly rather than through a dispatcher and
	 * returns the response.
	 */
	private static MockHttpServletResponse get(String user, long fileId) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/api/documents/get/report.txt");
		MockHttpSession session = new MockHttpSession();
		session.setAttribute("username", user);
		request.setSession(session);
		request.addHeader("user-agent", "Mozilla/5.0");
		request.setParameter("fileId", String.valueOf(fileId));
		MockHttpServletResponse response = new MockHttpServletResponse();
		new DocumentController().getDocument(request, response, "report.txt");
		return response;
	}

	@Test
	public void aFileFoundInASearchIsSentAsTheReadHooksMadeItAndTheHooksRunOnce() throws Exception {
		File dir = disk.newFolder();
		Files.write(new File(dir, "f7").toPath(), "hello world".getBytes(StandardCharsets.UTF_8));
		WfFile file = new WfFile(7L);
		file.setFileName("report.txt");
		// The folder path is given with a trailing separator, and the file on disk is named by the
		// system file name f7, not by report.txt.
		file.setPath(dir.getPath() + File.separator);
		file.setSystemFileName("f7");
		WfFileVersion version = new WfFileVersion();
		// The version and the file point at each other, the file being the version's newest.
		version.setNewestFile(file);
		file.setVersion(version);
		FileService files = (FileService) Proxy.newProxyInstance(FileService.class.getClassLoader(), new Class<?>[] { FileService.class },
				(proxy, method, args) -> "getFile".equals(method.getName()) && Long.valueOf(7L).equals(args[0]) ? file : null);
		DocumentSearchCache found = new DocumentSearchCache();
		// Marks id 7 as found by the user that both requests carry in their session.
		found.put("anna", Collections.singleton(7L));
		UpperCase hook = new UpperCase();
		// The beans exist only inside the try; leaving it puts the earlier context back.
		try (TestBeans beans = TestBeans.install("fileService", files, "documentSearchCache", found,
				"documentHookCache", new DocumentHookCache(), "upperCase", hook)) {
			MockHttpServletResponse response = get("anna", 7L);
			assertEquals("HELLO WORLD", response.getContentAsString());
			assertTrue(response.getHeader("Content-Disposition"), response.getHeader("Content-Disposition").contains("report.txt"));
			// The second request still gets the upper-cased text while the run count stays 1, so
			// the hook's result for this file was reused rather than computed again.
			assertEquals("HELLO WORLD", get("anna", 7L).getContentAsString());
			assertEquals(1, hook.runs);
		}
	}
}
