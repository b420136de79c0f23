/*
 * One definition string exercises every parsing rule at once, and the getters show which lines
 * were taken.
 */
package com.talrarex.util.workflowData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.talrarex.util.ActionButtons;

/** An ACTION_ACCEPT_BUTTON definition: values may hold '=', unknown keys and lines without '=' are skipped. */
public class ActivityDataTest {

	@Test
	public void parsesAnAcceptButtonDefinition() {
		ActionButtons b = ActivityData.parseButton("buttonName=Akceptuj\nactionName=accept\n"
				+ "jsAction=check(a==b)\nbroken line\naction1=x\ncheckForm=true");
		assertEquals("Akceptuj", b.getButtonName());
		assertEquals("accept", b.getActionName());
		// Only the first '=' splits a line, so check(a==b) survives whole.
		assertEquals("check(a==b)", b.getJsAction());
		assertEquals("true", b.getCheckForm());
		assertNull(b.getDestination());
	}
}
