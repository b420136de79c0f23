/*
 * Empties Shark's settings once, then calls PackageInformationServlet.doGet twice. Node root lists
 * the package ids, where sample must appear. Node sample with type PACKAGE lists that package's
 * versions, labelled 'sample ver: '.
 */
package com.talrarex.servlet.packages;

import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.enhydra.shark.Shark;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** The package tree of the process administration (PackageInformationServlet) over the engine stand-in's sample package. */
public class PackageInformationServletTest {

	/**
	 * Runs once for the class, so both requests see the engine with empty settings.
	 */
	@BeforeClass
	public static void engine() {
		Shark.configure(new Properties());
	}

	@Test
	public void theRootListsThePackagesAndAPackageNodeListsItsVersions() throws Exception {
		MockHttpServletRequest root = new MockHttpServletRequest("GET", "/packages");
		root.setParameter("node", "root");
		MockHttpServletResponse packages = new MockHttpServletResponse();
		new PackageInformationServlet().doGet(root, packages);
		assertTrue(packages.getContentAsString(), packages.getContentAsString().contains("\"sample\""));

		MockHttpServletRequest sample = new MockHttpServletRequest("GET", "/packages");
		sample.setParameter("node", "sample");
		sample.setParameter("type", "PACKAGE");
		MockHttpServletResponse versions = new MockHttpServletResponse();
		new PackageInformationServlet().doGet(sample, versions);
		assertTrue(versions.getContentAsString(), versions.getContentAsString().contains("sample ver: "));
	}
}
