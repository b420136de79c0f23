/*
 * Tests archive pages by rendering them on a started program: SAPContentServerDBTest starts the
 * program on its own schema with an archive directory, and start creates one indexed document
 * class in that directory. Each test fetches a page through WebPages as "admin" and looks for
 * markup in it. stop hands the saved Spring context back when the program is stopped.
 */
package com.talrarex.struts.action;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

import com.talrarex.servlet.extension.SAPContentServerDBTest;
import com.talrarex.util.Authorization;
import com.talrarex.util.WebPages;
import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.SpringContext;

/**
 * The archive's pages on the started program: the full-text search's results, a document class's rights, and the views,
 * whose tabs' flags (set by ShowArchiveViewsAction) are no items of the page.
 */
public class ArchivePagesDBTest {

	private static final String SCHEMA = "test_h_archive_pages";

	private static XmlWebApplicationContext context;
	/**
	 * The context that was current before the program started, kept so stopProgram can restore it.
	 */
	private static ApplicationContext previous;
	private static DocumentClass dc;

	@BeforeClass
	public static void start() throws Exception {
		previous = SpringContext.getInstance();
		context = SAPContentServerDBTest.startProgram(SCHEMA);
		SAPContentServerDBTest.createArchiveDirectory(context, "dokumenty");
		dc = new DocumentClass();
		dc.setName("Faktury");
		dc.setIndexing(true);
		// The class is stored in the first directory of the archive, which is the one created just
		// above.
		dc.setDirectory(context.getBean(ArchiveStorageService.class).getAllDirectories().get(0));
		context.getBean(DocumentClassService.class).createDocumentClass(dc);
	}

	@AfterClass
	public static void stop() throws Exception {
		SAPContentServerDBTest.stopProgram(context, previous, SCHEMA);
	}

	@Test
	public void theFullTextSearchShowsThePhraseHighlighted() throws Exception {
		DocumentDefinition fd = new DocumentDefinition();
		fd.setDocumentClassId(dc.getId());
		fd.setFileName("faktura.txt");
		fd.setUserName("admin");
		// The text holds HTML tags, so the page is expected to escape them while marking the
		// searched word.
		fd.setInputStream(new ByteArrayInputStream("Faktura <b>pilna</b> za dostawe papieru".getBytes(StandardCharsets.UTF_8)));
		context.getBean(FileService.class).getFileSaver().addFile(fd);
		try (WebPages pages = new WebPages()) {
			// The class parameter is sent twice, once with the class id and once as "on", the way
			// a page with checkboxes would send it.
			String page = pages.get("/FullTextSearchResult.do?fraza=dostawe&dokladnie=true&wybrane_klasy=" + dc.getId() + "&wybrane_klasy=on", "admin");
			assertTrue(page, page.contains("&lt;b&gt;pilna&lt;/b&gt; za <strong>dostawe</strong> papieru"));
		}
	}

	@Test
	public void theRightsPageShowsTheImagesOfTheRights() throws Exception {
		// The read right on the class goes to the Administrators group, so the rights page should
		// show the "yes" image for it.
		Authorization.addRight("System.Archive.DocClasses." + dc.getId() + ".read", "Administrators", true);
		try (WebPages pages = new WebPages()) {
			String page = pages.get("/AddDocClassProtection.do?docclassId=" + dc.getId() + "&protectionSource=standardProtection", "admin");
			assertTrue(page, page.contains("<td><IMG id=\"img\" src=\"pages/images/yes.gif\"></IMG></td>"));
		}
	}

	@Test
	public void theViewsPageDoesNotPrintTheTabsFlags() throws Exception {
		try (WebPages pages = new WebPages()) {
			String page = pages.get("/ShowArchiveViews.do", "admin");
			assertTrue(page, page.contains("<body>"));
			// The page must contain no "true" at all, so the tab flags set as request attributes
			// are not printed.
			assertFalse(page, page.contains("true"));
		}
	}
}
