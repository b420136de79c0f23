package com.talrarex.servlet.extension.CUF;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** The payment date servlet gives the due date and the due date moved past days off. */
public class PaymentDateNotCommonTest {

	private String call(String invoiceDate, String days) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/PaymentDateNotCommon");
		request.addParameter("dest", "due");
		request.addParameter("dest1", "dueWorking");
		request.addParameter("param", invoiceDate);
		request.addParameter("param1", days);
		MockHttpServletResponse response = new MockHttpServletResponse();
		new PaymentDateNotCommon().doGet(request, response);
		return response.getContentAsString();
	}

	@Test
	public void dueDateOnAHolidayMovesToTheNextWorkingDay() throws Exception {
		// 2026-10-28 + 14 days = Wednesday 2026-11-11 (Independence Day) -> Thursday 2026-11-12
		String xml = call("2026/10/28", "14");
		assertTrue(xml, xml.contains("2026-11-11"));
		assertTrue(xml, xml.contains("2026-11-12"));
	}

	@Test
	public void dueDateAfterEasterAndAWeekendSkipsBoth() throws Exception {
		// 2026-03-30 + 6 days = Easter Sunday 2026-04-05; Easter Monday 04-06 is off too -> 2026-04-07
		String xml = call("2026-03-30", "6");
		assertTrue(xml, xml.contains("2026-04-07"));
	}
}
