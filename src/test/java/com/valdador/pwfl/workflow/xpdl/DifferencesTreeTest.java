/*
 * Builds a small tree and compares both renderings with exact strings, then checks that removing a
 * last child relinks its siblings.
 */
package com.valdador.pwfl.workflow.xpdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The package comparison's tree of differences renders as indented text and as nested HTML lists.
 */
public class DifferencesTreeTest {

	private static DifferencesNode<String> sample() {
		// The root has no parent; addChild returns the new node, so branches can be nested.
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
		// Each level indents by two more spaces, and nodes without children get an arrow.
		assertEquals("Pakiet: 'p'" + nl
				+ "  PROCES: p1" + nl
				+ "    -> a<b" + nl
				+ "    -> c" + nl
				+ "  -> Zmienne" + nl,
				new DifferencesTree<String>(sample()).getTree());
	}

	@Test
	public void htmlTreeNestsListsAndEscapesText() {
		// The root's own text is left out; nodes with children are discs, leaves circles, and "<"
		// becomes &lt;.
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
		root.removeChild(root.getChildren().size() - 1);
		assertEquals(2, root.getChildren().size());
		// Removing the appended node makes Zmienne last again, so its right-sibling link must be
		// cleared.
		assertNull(root.getChildren().get(1).getRightSibling());
	}
}
