/*
 * Checks the file-opening action against engine properties that turn off the per-user file check
 * and name `OnlyAnnaInArchive` as the extra-rights class. `FileService` is replaced through a
 * dynamic proxy installed as the "fileService" bean. The first test varies the user and the
 * process id to see which requests reach the file page. The second test stores a zipped PDF in a
 * temporary folder and checks that the response carries the full unzipped bytes. Each test resets
 * the engine to empty properties in `finally`, so the next test does not inherit this
 * configuration.
 */
package com.talrarex.struts.action;

import static org.junit.Assert.assertEquals;

import com.talrarex.util.Tools;
import com.talrarex.util.ProgramDb;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.util.TestBeans;
import com.valdador.pwfl.workflow.support.AdditionalFileRights;

import java.lang.reflect.Proxy;
import java.util.Properties;

import org.enhydra.shark.Shark;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Opening a file (ShowFileAction.do?fileName=…): the engine's AdditionalFileRights class decides, then the file page. */
public class ShowFileActionTest {

	/** Lets only anna open files, and only from the archive. */
	public static class OnlyAnnaInArchive implements AdditionalFileRights {
		@Override
		public boolean checkAdditionalRights(String username, String fileId, String callPlace) {
			// All three conditions must hold, so any other user, call place or file id is refused.
			return "anna".equals(username) && "archive".equals(callPlace) && "7".equals(fileId);
		}
	}

	/**
	 * Sends file id 7, Base64-encoded as the action expects, with an optional processId. It
	 * returns the forward name, checking the file attributes only when the file page was reached.
	 */
	private static String open(String user, String processId) throws Exception {
		MockHttpServletRequest request = ProgramDb.request(user);
		request.setParameter("fileName", Tools.encodeStringBase64("7"));
		if (processId != null) {
			request.setParameter("processId", processId);
		}
		String forward = new ShowFileAction().execute(ProgramDb.mapping("showFile", "showMessage"), null, request,
				new MockHttpServletResponse()).getName();
		// A refused request forwards to "showMessage" and sets no file attributes, so they are
		// checked only on success.
		if ("showFile".equals(forward)) {
			assertEquals("txt", request.getAttribute("extension"));
			// Compared as text, so the check holds whatever number type the attribute has.
			assertEquals("7", String.valueOf(request.getAttribute("fileId")));
		}
		return forward;
	}

	@Test
	public void theConfiguredAdditionalRightsDecideWhoGetsTheFilePage() throws Exception {
		WfFile file = new WfFile(7L);
		file.setFileName("report.txt");
		file.setSystemFileName("f7");
		file.setPath("/archive/");
		DocumentClass docClass = new DocumentClass();
		docClass.setId(3L);
		file.setDocumentClass(docClass);
		// Answers only `getFile(7L)` with the prepared file; any other call returns null.
		FileService files = (FileService) Proxy.newProxyInstance(FileService.class.getClassLoader(), new Class<?>[] { FileService.class },
				(proxy, method, args) -> "getFile".equals(method.getName()) && Long.valueOf(7L).equals(args[0]) ? file : null);
		Properties engine = new Properties();
		engine.setProperty("AuthorizeUserForFile", "false");
		engine.setProperty("AdditionalFileRights", OnlyAnnaInArchive.class.getName());
		Shark.configure(engine);
		try (TestBeans beans = TestBeans.install("fileService", files)) {
			// anna without a process id is allowed, piotr is refused, and anna with a process id
			// is refused as well.
			assertEquals("showFile", open("anna", null));
			assertEquals("showMessage", open("piotr", null));
			assertEquals("showMessage", open("anna", "1_proc"));
		} finally {
			// Runs even after a failed assertion, so other tests start from an empty engine
			// configuration.
			Shark.configure(new Properties());
		}
	}

	@Test
	public void aCompressedPdfIsSentWholeWithItsFullLength() throws Exception {
		// 5000 identical bytes compress far below their size, so a response that sent the zipped
		// bytes would fail the length checks.
		byte[] pdf = new byte[5000];
		java.util.Arrays.fill(pdf, (byte) 'x');
		java.io.File dir = java.nio.file.Files.createTempDirectory("showfile").toFile();
		// The file is stored zipped under its system name "f7" in the folder that `setPath` points
		// to, with the trailing slash appended.
		try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(new java.io.File(dir, "f7")))) {
			zip.putNextEntry(new java.util.zip.ZipEntry("report.pdf"));
			zip.write(pdf);
		}
		WfFile file = new WfFile(7L);
		file.setFileName("report.pdf");
		file.setSystemFileName("f7");
		file.setPath(dir.getPath() + "/");
		// Marks the stored file as zipped, which is what makes the action unpack it before
		// sending.
		file.setCompressed(true);
		file.setDocumentClass(new DocumentClass());
		FileService files = (FileService) Proxy.newProxyInstance(FileService.class.getClassLoader(), new Class<?>[] { FileService.class },
				(proxy, method, args) -> "getFile".equals(method.getName()) ? file : null);
		Properties engine = new Properties();
		engine.setProperty("AuthorizeUserForFile", "false");
		engine.setProperty("AdditionalFileRights", OnlyAnnaInArchive.class.getName());
		Shark.configure(engine);
		try (TestBeans beans = TestBeans.install("fileService", files)) {
			MockHttpServletRequest request = ProgramDb.request("anna");
			request.setParameter("fileName", Tools.encodeStringBase64("7"));
			// These request values select the path on which the action writes the file itself into
			// the response.
			request.setParameter("applet", "true");
			request.addHeader("User-Agent", "Mozilla/5.0");
			MockHttpServletResponse response = new MockHttpServletResponse();
			new ShowFileAction().execute(ProgramDb.mapping("showFile", "showMessage"), null, request, response);
			// Both the declared length and the body must be the unzipped 5000 bytes.
			assertEquals(5000, response.getContentLength());
			assertEquals(5000, response.getContentAsByteArray().length);
		} finally {
			Shark.configure(new Properties());
			// Removes the temporary folder along with the zip inside it.
			org.apache.commons.io.FileUtils.deleteDirectory(dir);
		}
	}
}
