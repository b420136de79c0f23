/*
 * Runs the purchase requisition tool tasks against a TaskFixture whose context map holds the
 * process variables and whose stubbed services answer the user, archive and template lookups. Each
 * test fills the context through order or supplier and calls a task's static execute with
 * parameters built by param. It then reads the outcome back from f.context and from the comments
 * collected in f.comments. Every fixture is opened in try-with-resources, so it is closed when its
 * test ends, whether the test passes or fails.
 */
package com.valdador.client.util.extension.purchaserequestion.automatictasks;

import static com.valdador.client.util.extension.TaskFixture.param;
import static com.valdador.client.util.extension.TaskFixture.stub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valdador.client.util.extension.TaskFixture;
import com.talrarex.database.DocumentTemplateTable;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.DocumentTemplateService;
import com.valdador.pwfl.administration.user.UserService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * 004's purchase requisition tasks, run with the process and activity ids as the engine's tool agent passes them:
 * the purchase order SendToSAP builds for SAP (no SAP behind the JCo stand-in), and the error paths.
 */
public class PurchaseRequisitionTasksTest {

	/**
	 * Answers every UserService call by its first argument: a User named jbuyer for "jbuyer" and
	 * null for any other name, so "ghost" resolves to no user.
	 */
	private static UserService users() {
		return stub(UserService.class, (m, a) -> {
			if (!"jbuyer".equals(a[0])) {
				return null;
			}
			User buyer = new User();
			buyer.setUserName("jbuyer");
			return buyer;
		});
	}

	/**
	 * Each multi-row field holds one semicolon-separated entry per item, here two items, and an
	 * empty entry is an unset cell. For example, material_index ";M-100" gives item 1 no material
	 * and item 2 the material M-100.
	 */
	private static void order(Map<String, Object> c, String action, String procurement) {
		c.put("Action", action);
		c.put("local_procurement", procurement);
		c.put("company_code", "01");
		c.put("supplier_no", "700100");
		c.put("currency_tab", "PLN");
		c.put("purchase_requsition_no", "PR/5/2026");
		c.put("po_header_text", "Monitors");
		c.put("country_symbol", "PL");
		c.put("detailed_description", "Monitor 27;Cable");
		c.put("material_index", ";M-100");
		c.put("plant", "P01;P01");
		c.put("quantity", "2;5");
		c.put("total", "2000;50");
		// The two delivery dates use different separators, a dash and a slash; the first test
		// expects the second date as eight plain digits.
		c.put("delivery_date", "2026-04-30;2026/05/02");
		c.put("material_group", "IT;IT");
		c.put("unit_of_measurement_sym", "ST;ST");
		// Only item 1 has a cost centre, which is why the first test expects account assignment K
		// and a default GL account for it.
		c.put("cost_centre_cc", "CC1;");
		c.put("assets", ";");
		c.put("internal_order", ";");
		c.put("unit_price", "1000;10");
		c.put("gl_account", ";");
		c.put("storage_location", ";S1");
	}

	@Test
	public void sendToSapBuildsThePurchaseOrderForSap() throws Exception {
		try (TaskFixture f = new TaskFixture("userService", users())) {
			order(f.context, "create_po_from_pp", "jbuyer");
			// The two parameters are the process id and activity id; the task leaves the text it
			// built for SAP in the context under data_to_sap.
			SendToSAP.execute(param("p1"), param("a1"));
			String sent = (String) f.context.get("data_to_sap");
			// a buyer without a SAP number creates as "myflow"
			assertTrue(sent, sent.startsWith("[OrderHeaderMap]: ") && sent.contains("CREATED_BY=myflow") && sent.contains("DOC_TYPE=ZWF"));
			// the free-text item 10 is booked on its cost centre with the default account; item 20 is a stock material
			assertTrue(sent, sent.contains("ACCTASSCAT=K") && sent.contains("GL_ACCOUNT=0069999999") && sent.contains("MATERIAL=M-100")
					&& sent.contains("STGE_LOC=S1") && sent.contains("DELIVERY_DATE=20260502"));
		}
	}

	@Test
	public void sendToSapSendsTheRequisitionBackWhenItCannotBuildTheOrder() throws Exception {
		try (TaskFixture f = new TaskFixture("userService", users())) {
			// "ghost" has no user in users(), so the order cannot be built. The task must send the
			// requisition back to the DP step, set status ERROR and leave one comment, prefixed
			// user@process/activity.
			order(f.context, "create_po_from_dp", "ghost");
			SendToSAP.execute(param("p1"), param("a1"));
			assertEquals("back_to_dp", f.context.get("Action"));
			assertEquals("ERROR", f.context.get("status"));
			assertTrue(f.comments.toString(), f.comments.get(0).startsWith("admin@p1/a1: Send data to SAP ERROR. MSG FROM SAP: "));
		}
	}

	/** The archive knows the document classes and has no documents; the templates lie where no file is. */
	private static Object[] archive(List<String> calls) {
		// Returns alternating bean names and services for the TaskFixture constructor. The class
		// service answers any call with class id 3, named by the first argument. The finder
		// returns an empty list for each getDocumentsFrom... method and null for any other. The
		// document service records only method names into calls.
		return new Object[] { "userService", users(),
				"documentClassService", stub(DocumentClassService.class, (m, a) -> {
					DocumentClass c = new DocumentClass();
					c.setId(3L);
					c.setName((String) a[0]);
					return c;
				}),
				"documentFinder", stub(DocumentFinder.class, (m, a) -> m.startsWith("getDocumentsFrom") ? List.of() : null),
				"documentService", stub(DocumentService.class, (m, a) -> calls.add(m)),
				"documentTemplateService", stub(DocumentTemplateService.class, (m, a) -> {
					// Records the method name and requested template name, then returns a template
					// whose path leads to no file, so building the PDF fails.
					calls.add(m + " " + a[0]);
					DocumentTemplateTable t = new DocumentTemplateTable();
					t.setTemplatePath("/nonexistent/" + a[0] + ".docx");
					return t;
				}) };
	}

	/**
	 * The supplier fields both mail tasks read; the send flag and the attachment fields are empty
	 * strings, not absent.
	 */
	private static void supplier(Map<String, Object> c) {
		c.put("local_procurement", "jbuyer");
		c.put("country_symbol", "PL");
		c.put("supplier_name", "Monitors Ltd");
		c.put("supplier_email_adress", "sales@monitors.example");
		c.put("short_material_text", "Monitor;Cable");
		c.put("sap_country", "NO");
		c.put("send_yesno", "");
		c.put("attachment_fileid", "");
		c.put("attachment_document_cla", "");
	}

	@Test
	public void createPdfAndSendEmailSendsTheOrderBackWhenThePdfCannotBeMade() throws Exception {
		List<String> calls = new ArrayList<>();
		try (TaskFixture f = new TaskFixture(archive(calls))) {
			supplier(f.context);
			f.context.put("Action", "send_po_to_supplier_from_dp");
			f.context.put("po_template_language", "EN");
			f.context.put("supplier_payment_condit", "30 days");
			CreatePDFAndSendEmail.execute(param("p1"), param("a1"));
			// The template name joins the language EN and the country PL. No document service call
			// is recorded, so the task stops before archiving anything.
			assertEquals("the country's English template is used", List.of("getByName PO TEMPLATE EN-PL"), calls);
			assertEquals("back_to_dp", f.context.get("Action"));
			// The comment carries the failure's message text, which is null here.
			assertEquals(List.of("admin@p1/a1: Create PDF and send Email ERROR. Error: null"), f.comments);
		}
	}

	@Test
	public void createRfqPdfAndSendEmailFailsTheActivityWhenThePdfCannotBeMade() throws Exception {
		List<String> calls = new ArrayList<>();
		try (TaskFixture f = new TaskFixture(archive(calls))) {
			supplier(f.context);
			// The RFQ columns carry one entry per supplier, two suppliers here, with the incoterms
			// empty for the first.
			f.context.put("rfq_suppliers", "Monitors Ltd;Cables SA");
			f.context.put("rfq_email", "sales@monitors.example;rfq@cables.example");
			f.context.put("rfq_contact_name", "Ann;Bob");
			f.context.put("rfq_response_date", "2026-04-01;2026-04-02");
			f.context.put("rfq_template_language", "DE");
			f.context.put("rfq_incoterms", ";EXW");
			try {
				// The third parameter is the country, given as "PL" while the form variable holds
				// the template language DE.
				CreateRfqPdfAndSendEmail.execute(param("p1"), param("a1"), param("PL"));
				fail("no PDF, no RFQ");
			} catch (Exception e) {
				// The class must be Exception itself; any subclass would fail this check.
				assertEquals(Exception.class, e.getClass());
			}
			assertEquals("the language's template, for the first supplier only", List.of("getByName RFQ TEMPLATE DE"), calls);
			// Unlike the PO task, this one writes no comment and does not change Action; the
			// failure is reported only by the exception.
			assertEquals(List.of(), f.comments);
		}
	}
}
