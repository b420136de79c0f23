/*
 * Checks how a tree of difference nodes renders as indented text and as nested HTML lists, and how
 * removing a child updates the sibling links. It also checks that comparing the sample package
 * with a copy whose activity is renamed gives a report that mentions 'number'.
 */
package com.valdador.pwfl.workflow.xpdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talrarex.i18n.I18N;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Properties;

import org.enhydra.shark.Shark;
import org.enhydra.shark.xpdl.XMLInterface;
import org.junit.Test;

/**
 * The package comparison's tree of differences renders as indented text and as nested HTML lists; two
 * versions of the sample package are compared.
 */
public class DifferencesTreeTest {

	/**
	 * Builds a root with two children: a process node holding two leaves, one of which contains
	 * '<' to test escaping, and a childless node. The root's own label appears only in the text
	 * rendering.
	 */
	private static DifferencesNode<String> sample() {
		DifferencesNode<String> root = new DifferencesNode<String>(null, "Pakiet: 'p'");
		DifferencesNode<String> proc = root.addChild("PROCES: p1");
		proc.addChild("a<b");
		proc.addChild("c");
		root.addChild("Zmienne");
		return root;
	}

	@Test
	public void textTreeIndentsByLevelAndMarksLeaves() {
		String nl = System.getProperty("line.separator");
		// Each level indents by two spaces, and a childless node gets '-> ' before its text, so
		// Zmienne at level one becomes '  -> Zmienne'.
		assertEquals("Pakiet: 'p'" + nl
				+ "  PROCES: p1" + nl
				+ "    -> a<b" + nl
				+ "    -> c" + nl
				+ "  -> Zmienne" + nl,
				new DifferencesTree<String>(sample()).getTree());
	}

	@Test
	public void htmlTreeNestsListsAndEscapesText() {
		// In this expected output, nodes with children are discs and leaves are circles, '<'
		// becomes &lt;, and each list closes with <br></ul>.
		assertEquals("<ul><li type='disc'>PROCES: p1</li><ul>"
				+ "<li type='circle'>a&lt;b</li>"
				+ "<li type='circle'>c</li><br></ul>"
				+ "<li type='circle'>Zmienne</li><br></ul>",
				new DifferencesTree<String>(sample()).getTreeHtml());
	}

	@Test
	public void emptiedBranchIsRemovedFromItsParent() {
		DifferencesNode<String> root = sample();
		root.addChild("Aplikacje");
		// Removes the child that was just added, so the former last child, Zmienne at index 1,
		// must be left with no right sibling.
		root.removeChild(root.getChildren().size() - 1);
		assertEquals(2, root.getChildren().size());
		assertNull(root.getChildren().get(1).getRightSibling());
	}

	/** The sample's activities have no deadline, and two of them no transition restriction. */
	@Test
	public void versionsOfTheSamplePackageAreCompared() throws Exception {
		Shark.configure(new Properties());
		String sample = new String(Files.readAllBytes(Paths.get("src/main/resources/xpdl/sample.xpdl")), StandardCharsets.UTF_8);
		XMLInterface xml = Shark.getInstance().getAdminInterface().getPackageAdministration().getXMLInterface();
		String differences = new XpdlDifferences(new I18N(Locale.ENGLISH)).getAllXpdlDifferences(
				xml.parseDocument(sample.getBytes("UTF-8")),
				xml.parseDocument(sample.replace("Name=\"Give number\"", "Name=\"Number the document\"").getBytes("UTF-8")));
		// The whole report is the failure message, so a failing run shows what was found.
		assertTrue(differences, differences.contains("'number'"));
	}
}
