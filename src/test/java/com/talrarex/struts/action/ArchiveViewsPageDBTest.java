package com.talrarex.struts.action;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

import com.talrarex.servlet.extension.SAPContentServerDBTest;
import com.talrarex.util.part002.WebPages;
import com.valdador.pwfl.util.SpringContext;

/** The archive's views on the started program: the tabs' flags that ShowArchiveViewsAction sets are no items of the page. */
public class ArchiveViewsPageDBTest {

	private static final String SCHEMA = "test_h_docs_archive_views";

	@Test
	public void theTabsFlagsAreNotPrinted() throws Exception {
		ApplicationContext previous = SpringContext.getInstance();
		XmlWebApplicationContext context = SAPContentServerDBTest.startProgram(SCHEMA);
		try (WebPages pages = new WebPages()) {
			String page = pages.get("/ShowArchiveViews.do", "admin");
			assertTrue(page, page.contains("<body>"));
			assertFalse(page, page.contains("true"));
		} finally {
			SAPContentServerDBTest.stopProgram(context, previous, SCHEMA);
		}
	}
}
