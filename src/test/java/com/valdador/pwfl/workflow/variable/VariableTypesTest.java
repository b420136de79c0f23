/*
 * Builds VariableImpl values directly and checks how each reads as its basic type, and that a
 * value of the wrong class is refused.
 */
package com.valdador.pwfl.workflow.variable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdador.pwfl.core.type.Types;

import org.junit.Test;

/** Process variables read as their basic type, through the constants of Types. */
public class VariableTypesTest {

	@Test
	public void arrayVariableIsJoinedWithSemicolons() {
		VariableImpl v = new VariableImpl("owners", "owners", Types.STRING_ARRAY, Types.STRING,
				new String[] { "anna", null, "jan" });
		assertTrue(v.isArray());
		// The null element becomes an empty field between two semicolons.
		assertEquals("anna;;jan", v.getValueAsBasicType());
	}

	@Test
	public void integerVariableReadsAsLong() {
		VariableImpl v = new VariableImpl("count", "count", Types.INTEGER, Types.INTEGER, 42L);
		// The expected value is boxed as a Long, so an Integer result would not be equal.
		assertEquals(42L, v.getValueAsBasicType());
	}

	@Test(expected = IllegalArgumentException.class)
	public void valueOfAnotherTypeIsRefused() {
		new VariableImpl("count", "count", Types.INTEGER, Types.INTEGER, "42");
	}
}
