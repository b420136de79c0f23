/*
 * Pins how SetObjectValue turns form text into the type of its first argument, including the
 * fallback when the text does not parse.
 */
package com.talrarex.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ParseUtilsTest {

    @Test
    public void doubleTakesCommaAsDecimalPointAndDropsSpaces() {
        assertEquals(1234.5d, (Double) ParseUtils.SetObjectValue(0d, "1 234,5"), 0d);
        // With a dot as thousands separator the text does not parse at all, so the zero fallback
        // comes back rather than 1234.5.
        assertEquals(0d, (Double) ParseUtils.SetObjectValue(0d, "1.234,5"), 0d);
        assertEquals(0d, (Double) ParseUtils.SetObjectValue(0d, ""), 0d);
    }

    @Test
    public void integerFallsBackToZeroAndBooleanKnowsOnlyTakAndOn() {
        assertEquals(0, ParseUtils.SetObjectValue(1, "x1"));
        assertEquals(Boolean.TRUE, ParseUtils.SetObjectValue(false, "tak"));
        assertEquals(Boolean.FALSE, ParseUtils.SetObjectValue(false, "true"));
    }
}
