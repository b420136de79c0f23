/*
 * Checks how each IndexType turns stored text into a typed value, and how getType maps a type name
 * to a constant.
 */
package com.valdador.pwfl.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.junit.Test;

/** Index values as stored text read by the index's type (as the document views show them). */
public class IndexTypeTest {

	@Test
	public void storedTextReadsAsTheIndexType() {
		assertEquals(new LocalDate(2024, 3, 5), IndexType.DATE.parse("2024-03-05 00:00:00"));
		assertEquals(new LocalDateTime(2024, 3, 5, 14, 30, 0), IndexType.DATETIME.parse("2024-03-05 14:30:00"));
		// A decimal comma is accepted and gives 3.5; blank text gives null for STRING.
		assertEquals(3.5, IndexType.DOUBLE.parse("3,5"));
		assertEquals(12L, IndexType.LONG.parse("12"));
		assertNull(IndexType.STRING.parse(" "));
	}

	@Test
	public void textThatDoesNotFitIsGivenBackAndUnknownTypeNamesAreText() {
		// Text that cannot be parsed comes back unchanged, and an unrecognised type name falls
		// back to STRING.
		assertEquals("n/a", IndexType.LONG.parse("n/a"));
		assertEquals(IndexType.DATETIME, IndexType.getType("datetime"));
		assertEquals(IndexType.STRING, IndexType.getType("combo"));
	}
}
