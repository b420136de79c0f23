/*
 * Starts the whole program over a schema of its own through SAPContentServerDBTest and creates an
 * encrypting, indexing document class with one string index. Each test then stores the same fixed
 * bytes through the archive web service and checks one path that reads them back decrypted. Every
 * test saves a fresh file under its own name, so no test depends on another's file. The class and
 * index made in setup are shared. The Spring context that was current before startup is kept so
 * teardown can hand it back while dropping the schema.
 */
package com.talrarex.services.CUF;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.context.support.XmlWebApplicationContext;

import com.talrarex.database.DBManagement;
import com.talrarex.servlet.extension.CUF.AddDocFromArchive;
import com.talrarex.servlet.extension.CUF.DownloadFile;
import com.talrarex.servlet.extension.SAPContentServerDBTest;
import com.talrarex.util.FullTextSearch.Dokumenty;
import com.talrarex.util.FullTextSearch.SearchFiles;
import com.talrarex.util.Tools;
import com.valdador.pwfl.administration.archive.DocumentHookCache;
import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.CipherMode;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassIndexFinder;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.IndexType;
import com.valdador.pwfl.util.SpringContext;

/**
 * Files of a document class that encrypts them (AES/CBC/128) and indexes their text, on the archive of the program's
 * root context over a schema of its own: stored by the archive web service, read back whole by the document reader,
 * copied by AddDocFromArchive, and found by full text after their index values change.
 */
public class EncryptedArchiveFilesDBTest {

	private static final String SCHEMA = "test_encrypted_archive_files";
	/**
	 * The content is encoded and decoded as UTF-8, so the comparisons match as text. The word
	 * "leasingowa" in it is the full-text search term of the last test.
	 */
	private static final byte[] CONTENT = "umowa leasingowa nr 7".getBytes(StandardCharsets.UTF_8);

	private static XmlWebApplicationContext context;
	/**
	 * Captured before startProgram replaces the context, so stopProgram can restore it.
	 */
	private static ApplicationContext previous;
	private static DocumentClass secret;
	/**
	 * A single service instance serves every save and every index update in this class.
	 */
	private static final ArchiveServicesImpl archive = new ArchiveServicesImpl();

	@BeforeClass
	public static void start() throws Exception {
		previous = SpringContext.getInstance();
		context = SAPContentServerDBTest.startProgram(SCHEMA);
		// The class is stored in the first directory that the storage service lists, after the
		// directory is created here.
		SAPContentServerDBTest.createArchiveDirectory(context, "tajne");
		secret = new DocumentClass();
		secret.setName("Tajne");
		secret.setDescription("Klasa szyfrowana");
		// Encryption is on (AES, CBC, 128-bit key) and so is indexing, so every read path in the
		// tests has to decrypt.
		secret.setEncoding(true);
		secret.setCipherAlgorithm("AES");
		secret.setCipherMode(CipherMode.CBC);
		secret.setKeyLength(128L);
		secret.setIndexing(true);
		secret.setDirectory(context.getBean(ArchiveStorageService.class).getAllDirectories().get(0));
		context.getBean(DocumentClassService.class).createDocumentClass(secret);
		DocumentClassIndex index = new DocumentClassIndex();
		index.setName("numer");
		index.setType(IndexType.STRING);
		// The index is added after createDocumentClass because it needs the class id that the call
		// assigns.
		context.getBean(DocumentClassService.class).addIndexToDocumentClass(secret.getId(), index);
	}

	@AfterClass
	public static void stop() throws Exception {
		SAPContentServerDBTest.stopProgram(context, previous, SCHEMA);
	}

	/** The archive web service's SaveDocumentInArchive: the new file's id. */
	private static long save(String name) {
		// The call logs in as admin and passes the class id as a string, the name, the arguments
		// "21", "1", "" and "", and the fixed content. The returned id must be positive before any
		// test uses it.
		long fileId = archive.SaveDocumentInArchive("admin", "admin", String.valueOf(secret.getId()), name, "21", "1", "", "", CONTENT);
		assertTrue(fileId > 0);
		return fileId;
	}

	private static byte[] read(long fileId) throws Exception {
		// The file service hands back the content stream, which is read fully into bytes and
		// closed by try-with-resources.
		try (InputStream in = context.getBean(FileService.class).getFileInputStream(fileId)) {
			return IOUtils.toByteArray(in);
		}
	}

	@Test
	public void aDocumentSavedByTheArchiveServiceReadsBackWhole() throws Exception {
		assertEquals(new String(CONTENT, StandardCharsets.UTF_8), new String(read(save("a.txt")), StandardCharsets.UTF_8));
	}

	@Test
	public void theDocumentReaderDecryptsTheFile() throws Exception {
		long fileId = save("b.txt");
		// The cache key names the file and the user admin, with the last two parts null. The
		// stream of the loaded entry must give the plain content.
		try (InputStream in = context.getBean(DocumentHookCache.class).getOrLoad(new DocumentHookCache.Key(fileId, "admin", null, null))
				.getInputStream()) {
			assertEquals(new String(CONTENT, StandardCharsets.UTF_8), new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void theDownloadServletGivesTheWholeLengthOfTheDecryptedFile() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/DownloadFile");
		request.setParameter("fileId", Tools.encodeStringBase64(String.valueOf(save("e.txt"))));
		MockHttpServletResponse response = new MockHttpServletResponse();
		new DownloadFile().doGet(request, response);
		// The declared length must be the 21 plaintext bytes. AES in CBC mode works in 16-byte
		// blocks, so a length taken from the stored ciphertext would differ.
		assertEquals(CONTENT.length, response.getContentLength());
		assertEquals(new String(CONTENT, StandardCharsets.UTF_8), response.getContentAsString());
	}

	@Test
	public void addDocFromArchiveCopiesTheContentOfTheFile() throws Exception {
		// Unlike the download servlet, this one takes fileId as a plain number. It reads the
		// target class by name and the user from both a parameter and the session.
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/CUF.AddDocFromArchive.customServlet");
		request.setParameter("docClassName", "Tajne");
		request.setParameter("fileId", String.valueOf(save("c.txt")));
		request.setParameter("uploader", "admin");
		request.getSession().setAttribute("username", "admin");
		MockHttpServletResponse response = new MockHttpServletResponse();
		new AddDocFromArchive().doPost(request, response);
		// The JSON answer must report success and a new fileId, and the content read back through
		// that new id must equal the original.
		JSONObject answer = new JSONObject(response.getContentAsString());
		assertTrue(answer.toString(), answer.getBoolean("success"));
		assertEquals(new String(CONTENT, StandardCharsets.UTF_8), new String(read(answer.getLong("fileId")), StandardCharsets.UTF_8));
	}

	@Test
	public void addDocFromArchiveRefusesAFileTheUserMayNotRead() throws Exception {
		// A new group and user are created in the Shark engine, and this test grants them nothing.
		// The servlet must answer "noRights" with fileId -1.
		org.enhydra.shark.api.client.wfservice.UserGroupAdministration uga = org.enhydra.shark.Shark.getInstance().getAdminInterface()
				.getUserGroupAdministration();
		uga.createGroup("biuro", "");
		uga.createUser("biuro", "anna", "x", "Anna", "Nowak", null);
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/CUF.AddDocFromArchive.customServlet");
		request.setParameter("docClassName", "Tajne");
		request.setParameter("fileId", String.valueOf(save("f.txt")));
		request.setParameter("uploader", "anna");
		request.getSession().setAttribute("username", "anna");
		MockHttpServletResponse response = new MockHttpServletResponse();
		new AddDocFromArchive().doPost(request, response);
		JSONObject answer = new JSONObject(response.getContentAsString());
		assertEquals(answer.toString(), "noRights", answer.getString("message"));
		assertEquals(-1, answer.getLong("fileId"));
	}

	@Test
	public void aDocumentFoundByFullTextIsStillFoundAfterItsIndexValuesChange() throws Exception {
		// The index id is taken from the first index the finder returns for the class, which is
		// the only one added in setup.
		String fileId = String.valueOf(save("d.txt"));
		String classId = String.valueOf(secret.getId());
		Long number = context.getBean(DocumentClassIndexFinder.class).findByDocumentClass(secret.getId()).get(0).getId();
		// Index values are passed as "indexId=value". Both updates must return 0, and the second
		// changes U/1 to U/2, so the search below runs after a re-index.
		assertEquals(0, archive.SaveIndeciesInArchive("admin", "admin", classId, fileId, new String[] { number + "=U/1" }, "NEWFILE"));
		assertEquals(0, archive.SaveIndeciesInArchive("admin", "admin", classId, fileId, new String[] { number + "=U/2" }, "NEWFILE"));

		// The search covers the class's own index path, looking for the term in the "content"
		// field. get() throws if no hit has this file's physical id, which fails the test. The
		// hit's document id must then still resolve to a document through DBManagement.
		List<Dokumenty> hits = SearchFiles.Search(new ArrayList<>(Collections.singletonList(
				context.getBean(DocumentClassService.class).get(secret.getId()).getIndexPath())), "content", "leasingowa", false);
		Dokumenty hit = hits.stream().filter(h -> h.getPhysical_id().equals(fileId)).findFirst().get();
		assertNotNull("the hit's document", new DBManagement().GetDocument(classId, hit.getDocument_id(), " "));
	}
}
