package com.talrarex.struts.action;

import static org.junit.Assert.assertTrue;

import com.talrarex.util.WebPages;

import java.util.Properties;

import org.enhydra.shark.Shark;
import org.junit.Test;

/** /Activities.do lists the activities of a process definition (the shipped sample) by id, name and description. */
public class ActivitiesPageTest {

	@Test
	public void theSamplesActivitiesAreListedWithTheirNames() throws Exception {
		Shark.configure(new Properties());
		try (WebPages pages = new WebPages()) {
			String page = pages.get("/Activities.do?procTypeId=sample_process&processPackageId=sample", "admin");
			assertTrue(page, page.contains("review: Review, Accept or reject the document"));
			assertTrue(page, page.contains("number: Give number, "));
		}
	}
}
