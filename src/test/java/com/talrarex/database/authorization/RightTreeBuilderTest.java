package com.talrarex.database.authorization;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Right names built level by level are the names the rights tables and older code use. */
public class RightTreeBuilderTest {

	@Test
	public void buildsTheRightNamesTheProgramChecks() {
		assertEquals("System.Archive.DocClasses.12.read",
				RightTreeBuilder.builder().system().archive().docClasses().custom(12L).read().build());
		assertEquals("System.Workflow.Processes.view",
				RightTreeBuilder.builder().system().workflow().processes().view().build());
		assertEquals("System.Archive.Links.%d",
				RightTreeBuilder.builder().system().archive().links().custom("%d").build());
		assertEquals("System.Archive.DocClasses.7.release.process",
				RightTreeBuilder.builder().system().archive().docClasses().custom("7").release().process().build());
	}
}
