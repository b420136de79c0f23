package com.talrarex.util.PlusReportGenerator;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

/**
 * The Jasper reports' parameters: a process variable shown with the currency marker.
 */
public class ReportParserJasperTest {

	@Test
	public void aLargeAmountIsShownToTheCentGroupedByThousands() throws Exception {
		Map<String, Map<String, ?>> sources = Collections.<String, Map<String, ?>>singletonMap("pcm",
				Collections.singletonMap("total", 12345678.91));
		assertEquals("12 345 678.91", new ReportParserJasper(sources).convertValue("pcm.total^CURR"));
	}
}
