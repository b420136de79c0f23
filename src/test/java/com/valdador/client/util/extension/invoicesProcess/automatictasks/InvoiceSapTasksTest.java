/*
 * Calls four invoice tasks directly with process p1 and activity a1, then reads what they left in
 * the process and activity contexts and in the comments TaskFixture keeps. setUp fills the context
 * with an invoice of two PO lines, held as ';'-separated lists with one entry per line, and each
 * test adds what its task needs. Each task ends on its error or retry path, and the tests check
 * the data built before the SAP call as well as that path.
 */
package com.valdador.client.util.extension.invoicesProcess.automatictasks;

import static com.valdador.client.util.extension.TaskFixture.param;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdador.client.util.extension.TaskFixture;

import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.enhydra.shark.Shark;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * 004's SAP tasks of the invoice process, run with the process and activity ids as the engine's tool agent passes
 * them: what each builds from the process variables before it calls SAP, and its error path when SAP answers
 * nothing usable (the JCo stand-in has no SAP behind it).
 */
public class InvoiceSapTasksTest {

	/**
	 * A new fixture for each test, closed in tearDown so that engine settings and beans do not
	 * leak into the next test.
	 */
	private TaskFixture f;

	@Before
	public void setUp() {
		f = new TaskFixture();
		Map<String, Object> c = f.context;
		c.put("posting_date", "2026-03-01");
		c.put("invoice_date", "2026-02-28");
		c.put("invoice_no", "FV/7/2026");
		c.put("sap_inv_number", "5105600001");
		c.put("company_code", "01");
		c.put("currency", "PLN");
		c.put("supplier_no", "700100");
		c.put("supplier_tax_id", "DE123456789");
		// Position i of each list is PO line i: items 10 and 20 on the same order, where the
		// second line's unit is empty.
		c.put("po_line_item", "10;20");
		c.put("po_number", "4500000001;4500000001");
		c.put("po_quantity", "1;2");
		c.put("po_unit", "ST;");
		c.put("po_net_amount", "100.00;200.00");
		c.put("po_vat_code", "23;23");
	}

	@After
	public void tearDown() {
		f.close();
	}

	@Test
	public void sendDataToSapBuildsTheSapLinesThenFailsWhenSapAnswersNothing() throws Exception {
		f.context.put("cost_centre_cc", "CC1");
		f.context.put("internal_order", "");
		f.context.put("assets", "");
		f.context.put("gl_account", "400100");
		f.context.put("net_amount", "-50.00");
		f.context.put("vat_code", "23");
		f.context.put("invoice_type", "KR");
		f.context.put("sap_document_type", "RE");
		f.context.put("gross_value", "369.00");
		// post_sap_data then holds the text sent to SAP, split into [HEADERDATA], [POITEMDATA] and
		// [GLITEMDATA] sections. The posting date appears without its dashes, and the empty second
		// unit must not be written as an empty PO_UNIT field.
		SendDataToSAP.execute(param("p1"), param("a1"));
		String sent = (String) f.context.get("post_sap_data");
		assertTrue(sent, sent.startsWith("[HEADERDATA]: ") && sent.contains("DOC_TYPE=KR") && sent.contains("PSTNG_DATE=20260301")
				&& !sent.contains("DIFF_INV"));
		assertTrue(sent, sent.contains("[POITEMDATA]\n") && sent.contains("INVOICE_DOC_ITEM=2") && !sent.contains("PO_UNIT=,"));
		// a foreign supplier's GL line is taxed E0; a negative amount is a credit (H)
		assertTrue(sent, sent.contains("[GLITEMDATA]\n") && sent.contains("TAX_CODE=E0") && sent.contains("DB_CR_IND=H"));
		// On failure the task marks the error in Action and status, copies the whole process
		// context into the activity context, and stores one comment as the admin user.
		assertEquals("error", f.context.get("Action"));
		assertEquals("Send data to SAP- ERROR", f.context.get("status"));
		assertEquals(f.context, f.activityContext);
		assertEquals(1, f.comments.size());
		assertTrue(f.comments.get(0), f.comments.get(0).startsWith("admin@p1/a1: Send data to SAP ERROR. MSG: "));
	}

	@Test
	public void sendDataToSapNumbersTheGlLinesAfterThePoLines() throws Exception {
		for (String[] v : new String[][] { { "cost_centre_cc", "CC1" }, { "internal_order", "" }, { "assets", "" },
				{ "gl_account", "400100" }, { "net_amount", "50.00" }, { "vat_code", "" } }) {
			f.context.put(v[0], v[1]);
		}
		// The two PO lines take document items 1 and 2, so the single GL line must be item 3. The
		// check only looks at the text after the [GLITEMDATA] marker.
		SendDataToSAP.execute(param("p1"), param("a1"));
		String sent = (String) f.context.get("post_sap_data");
		assertTrue(sent, sent.substring(sent.indexOf("[GLITEMDATA]")).contains("INVOICE_DOC_ITEM=3"));
	}

	@Test
	public void sendInitDataToSapBuildsTheInvoiceHeaderAndItemsAndFailsWithoutTheSapHost() throws Exception {
		f.context.put("barcode_no", "BC123.pdf");
		f.context.put("net_value", "300.00");
		f.context.put("credit_memo", "NO");
		// The settings are cloned with only HOST_NAME removed, so the task finds every other SAP
		// setting but has no host. TaskFixture's close resets the engine afterwards.
		Properties noHost = (Properties) Shark.getInstance().getProperties().clone();
		noHost.remove("HOST_NAME");
		Shark.configure(noHost);
		SendInitDataToSap.execute(param("p1"), param("a1"));
		String sent = (String) f.context.get("init_sap_data");
		assertTrue(sent, sent.contains("HEADER_TXT=BC123.pdf") && sent.contains("INVOICE_IND=X") && sent.contains("ITEM_TEXT=IN WORKFLOW"));
		// The second PO line takes PO_ITEM=20 from po_line_item and document item 2.
		assertTrue(sent, sent.contains("[ITEMDATA]\n") && sent.contains("PO_ITEM=20") && sent.contains("INVOICE_DOC_ITEM=2"));
		assertEquals("an invoice with PO lines is of type RE", "RE", f.context.get("invoice_type"));
		assertEquals("error", f.context.get("Action"));
		assertEquals("5105600001", f.activityContext.get("sap_inv_number"));
		assertTrue(f.comments.toString(), f.comments.size() == 1 && f.comments.get(0).startsWith("admin@p1/a1: Send data to SAP ERROR. MSG: "));
	}

	@Test
	public void loadDataFromSapCountsAFailedTrialAndWaits() throws Exception {
		// Starting from 2 failed trials, one more run raises the counter to 3 and sets Action to
		// wait, with a Date stored under bufor_start_tiime.
		f.context.put("load_data_from_sap_numb", 2L);
		LoadDataFromSap.execute(param("p1"), param("a1"));
		assertEquals(3L, f.context.get("load_data_from_sap_numb"));
		assertEquals("wait_for_sap_data", f.context.get("Action"));
		assertTrue(f.context.get("bufor_start_tiime") instanceof Date);
	}

	@Test
	public void sendPaymentBlockToSapFailsWhenSapAnswersNothing() throws Exception {
		f.context.put("payment_block", "R");
		// Payment block R fails the same way as the other tasks, but with its own status text and
		// comment prefix.
		SendPaymentBlockToSAP.execute(param("p1"), param("a1"));
		assertEquals("error", f.context.get("Action"));
		assertEquals("Send payment block to SAP- ERROR", f.context.get("status"));
		assertEquals("5105600001", f.activityContext.get("sap_inv_number"));
		assertTrue(f.comments.toString(), f.comments.get(0).startsWith("admin@p1/a1: Send PAYMENT BLOCK to SAP ERROR. MSG: "));
	}
}
