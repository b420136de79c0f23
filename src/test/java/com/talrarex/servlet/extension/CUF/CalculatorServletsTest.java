/*
 * Calls each servlet directly through service, passing a POST mock request built from name/value
 * pairs, and reads the response text; the class has no setup or teardown. Assertions check
 * substrings of XML or JSON answers, decoded JSON maps and a header. The dynamic-table test runs a
 * full round trip: rows are stored for a process and a name, downloaded as XLS, wrapped by hand in
 * a multipart body and uploaded to a second servlet.
 */
package com.talrarex.servlet.extension.CUF;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.CUF.util.extension.historyTree.test.HistoryImpl;

/**
 * The 006 form servlets that compute from their parameters alone: the sum calculator, the payment
 * date, the row values, the currency conversion's answer to a bad date, the task tree servlets over
 * the tree class the program ships (HistoryImpl), and the dynamic table's XLS download and upload.
 */
public class CalculatorServletsTest {

	/**
	 * Parameters alternate name then value. An odd count reads past the end of the array and
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private static String call(HttpServlet servlet, String... params) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/servlet");
		for (int i = 0; i < params.length; i += 2) {
			request.addParameter(params[i], params[i + 1]);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		return response.getContentAsString();
	}

	@Test
	public void amountCalculatorDividesCommaDecimals() throws Exception {
		// The inputs use decimal commas: 7,5 / 2,5 = 3, and the answer writes it as "3.0" with a
		// dot.
		String xml = call(new AmountCalculator(), "dest", "sum", "param", "7,5", "param1", "2,5", "param2", "Divide");
		assertTrue(xml, xml.contains("sum") && xml.contains("3.0"));
	}

	@Test
	public void amountCalculatorAnswersNothingForAnUnknownOperation() throws Exception {
		// An operation name the servlet does not know gives an empty body.
		assertEquals("", call(new AmountCalculator(), "dest", "sum", "param", "1", "param1", "2", "param2", "power"));
	}

	@Test
	public void paymentDateAddsTheTermToTheInvoiceDate() throws Exception {
		// 30 days after 2026-01-30: Jan 31 is +1, Feb 1 is +2, Feb 28 is +29 (February 2026 has 28
		// days), so +30 is 2026-03-01.
		String xml = call(new PaymentDate(), "dest", "due", "param", "2026/01/30", "param1", "30");
		assertTrue(xml, xml.contains("2026-03-01"));
	}

	@Test
	public void rowValuesAreQuantityTimesPriceAndPadShorterLists() throws Exception {
		// The values are pairwise products, 2*10 = 20 and 3*20 = 60. The third price has no
		// quantity, so its value is empty and leaves a trailing comma.
		String xml = call(new CountWartoscNotCommon(), "dest", "value", "param", "2,3", "param1", "10,20,5");
		assertTrue(xml, xml.contains("20,60,"));
	}

	@Test
	public void anEmptyQuantityCountsAsZero() throws Exception {
		// With a trailing comma the third quantity counts as 0, so the third value is 0*5 = 0.
		String xml = call(new CountWartoscNotCommon(), "dest", "value", "param", "2,3,", "param1", "10,20,5");
		assertTrue(xml, xml.contains("20,60,0"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void currencyConversionKeepsTheAmountWhenTheDateCannotBeRead() throws Exception {
		// A dotted date is not read: the status is -3 and the value stays the input amount, 12,5
		// read as 12.5. With no amount at all the status is -4.
		String json = call(new CurrencyRateCalculator(), "date", "14.12.2026", "code", "EUR", "amount", "12,5");
		Map<String, Object> msg = new ObjectMapper().readValue(json, Map.class);
		assertEquals(-3, ((Number) msg.get("status")).intValue());
		assertEquals(12.5, ((Number) msg.get("value")).doubleValue(), 0.0);
	}

	@Test
	public void currencyConversionWithoutAnAmountSaysItIsNoNumber() throws Exception {
		String json = call(new CurrencyRateCalculator(), "date", "2026-12-14", "code", "EUR");
		assertTrue(json, json.contains("\"status\":-4"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void treeDataNestsChildrenUnderTheirParentAndMarksLeaves() throws Exception {
		// The HistoryImpl tree gives two roots. The first, "Zad1", is not a leaf and has one leaf
		// child; the second root is itself a leaf.
		String json = call(new GetTreeData(), "className", HistoryImpl.class.getName());
		List<Map<String, Object>> roots = new ObjectMapper().readValue(json, List.class);
		assertEquals(2, roots.size());
		assertEquals("Zad1", roots.get(0).get("name"));
		assertEquals(false, roots.get(0).get("leaf"));
		List<Map<String, Object>> children = (List<Map<String, Object>>) roots.get(0).get("children");
		assertEquals(1, children.size());
		assertEquals(true, children.get(0).get("leaf"));
		assertEquals(true, roots.get(1).get("leaf"));
	}

	@Test
	public void treeDefinitionAndTaskDetailsComeFromTheNamedClass() throws Exception {
		// Both servlets load the class named by className. The definition carries a startDate
		// column and a header text, and the details name a person.
		String definition = call(new GetTreeDefinition(), "className", HistoryImpl.class.getName());
		assertTrue(definition, definition.contains("\"dataIndex\":\"startDate\"") && definition.contains("Nazwa zadania"));
		String details = call(new GetTaskDetails(), "className", HistoryImpl.class.getName());
		assertTrue(details, details.contains("Jan Kowalski"));
	}

	@Test
	public void dynamicTableRowsGoToAnXlsFileAndComeBackFromItsUpload() throws Exception {
		LoadDynamicTableDataToXls toXls = new LoadDynamicTableDataToXls();
		// strData separates cells with <col> and rows with <row>: a header row Nazwa/Ilosc, then
		// Papier 5 and Toner 2. "create" stores them under processid and docName, and "show" with
		// empty strData returns them as an XLS attachment named after docName.
		String created = call(toXls, "action", "create", "processid", "p1", "docName", "Pozycje",
				"strData", "Nazwa<col>Ilosc<row>Papier<col>5<row>Toner<col>2");
		assertTrue(created, created.contains("true"));
		MockHttpServletRequest show = new MockHttpServletRequest("POST", "/LoadDynamicTableDataToXls");
		show.addParameter("action", "show");
		show.addParameter("processid", "p1");
		show.addParameter("docName", "Pozycje");
		show.addParameter("strData", "");
		MockHttpServletResponse xls = new MockHttpServletResponse();
		toXls.service(show, xls);
		assertEquals("attachment; filename=\"Pozycje.xls\"", xls.getHeader("Content-Disposition"));

		// The upload servlet gets a servlet context rooted in a fresh temp directory, and a
		// session on that same context.
		java.io.File root = java.nio.file.Files.createTempDirectory("calculator").toFile();
		new java.io.File(root, "app").mkdirs();
		org.springframework.mock.web.MockServletContext context = new org.springframework.mock.web.MockServletContext(
				"file:" + new java.io.File(root, "app").getPath(), new org.springframework.core.io.FileSystemResourceLoader());
		MockHttpServletRequest upload = new MockHttpServletRequest(context, "POST", "/LoadXlsDataToDynamicTable");
		upload.setSession(new org.springframework.mock.web.MockHttpSession(context));
		upload.addParameter("cols", "Nazwa;Ilosc");
		// The multipart body is built by hand with boundary XLSB: one part, "file", holding the
		// downloaded XLS bytes. Headers are written as ISO-8859-1, so each character is one byte,
		// and lines end in CRLF as the multipart format requires.
		upload.setContentType("multipart/form-data; boundary=XLSB");
		java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
		body.write(("--XLSB\r\nContent-Disposition: form-data; name=\"file\"; filename=\"Pozycje.xls\"\r\n"
				+ "Content-Type: application/vnd.ms-excel\r\n\r\n").getBytes("ISO-8859-1"));
		body.write(xls.getContentAsByteArray());
		body.write("\r\n--XLSB--\r\n".getBytes("ISO-8859-1"));
		upload.setContent(body.toByteArray());
		MockHttpServletResponse rows = new MockHttpServletResponse();
		new LoadXlsDataToDynamicTable().service(upload, rows);
		// The answer must contain the two data rows, with cells joined by @col@ and rows by @row@.
		assertTrue(rows.getContentAsString(), rows.getContentAsString().contains("Papier@col@5@row@Toner@col@2"));
	}
}
