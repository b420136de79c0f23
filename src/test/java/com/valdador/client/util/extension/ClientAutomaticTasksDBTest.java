/*
 * Runs the purchase-request and invoice automatic tasks through their static execute(processId,
 * activityId) on a schema opened by ClientQueriesDb, which installs proxies for the process,
 * comment, user, sequence and document services. Process variables live in the static process map,
 * handed out as a copy and replaced when a task writes back; comments and sequence counters are
 * kept in static fields as well. Each test fills the map, calls run and reads what the task left
 * behind. begin clears all three collections and opens db's unit of work, and end closes it, so no
 * test sees another's numbers or comments. setUpClass also creates the country and acceptance
 * tables and registers the named queries the tasks look up.
 */
package com.valdador.client.util.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdador.client.util.extension.invoicesProcess.automatictasks.SendDataToMiddleware;
import com.valdador.client.util.extension.invoicesProcess.automatictasks.Start;
import com.valdador.client.util.extension.purchaserequestion.automatictasks.ChangeOrderStatusInMiddleware;
import com.valdador.client.util.extension.purchaserequestion.automatictasks.SendToMiddleware;
import com.valdador.client.util.extension.purchaserequestion.automatictasks.SetRFQData;
import com.valdador.client.util.extension.purchaserequestion.automatictasks.SplitPR;
import com.valdador.client.util.extension.purchaserequestion.automatictasks.StartPR;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.database.sequence.SequenceService;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentService;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The automatic tasks of the purchase-request and invoice processes (004) as the engine's tool agent calls
 * them: the static execute with the process and activity id. The process's variables are a map that the
 * process service hands out and takes back; the tasks' SQL runs on the test schema through the program's
 * SQLFinder; comments the tasks leave as admin are recorded.
 */
public class ClientAutomaticTasksDBTest {

    private static ClientQueriesDb db;
    private static final Map<String, Object> process = new HashMap<>();
    private static final List<Comment> comments = new ArrayList<>();
    /**
     * Maps each sequence name to the last value handed out, reset before each test.
     */
    private static final Map<String, Long> sequences = new HashMap<>();

    @BeforeClass
    public static void setUpClass() throws Exception {
        // The buyer position sits under the director position in the same unit, and only the
        // director's position has a user; invoice cost-centre approval adds that user as the
        // approver's superior.
        OrganizationalUnit poland = new OrganizationalUnit("Poland", "PL");
        User boss = new User("boss", "Barbara", "Boss", "boss@example.com");
        Position bossPosition = new Position("Director", "DIR");
        bossPosition.setUser(boss);
        bossPosition.setOrganizationalUnit(poland);
        Position janPosition = new Position("Buyer", "BUY");
        janPosition.setOrganizationalUnit(poland);
        janPosition.setHigherPosition(bossPosition);
        User jan = new User("jan", "Jan", "Kowalski", "jan@example.com");
        // The user's number S100 is what StartPR copies into requestor_sap_login.
        jan.setNumber("S100");
        jan.setPositions(new HashSet<>(Collections.singleton(janPosition)));

        db = ClientQueriesDb.open("test_client_automatic_tasks",
                "processService", proxy(ProcessService.class, (name, args) -> {
                    // Any method other than getProcessContext is treated as setProcessContext, and
                    // its args[1] replaces the map's contents.
                    if (name.equals("getProcessContext")) {
                        return new HashMap<>(process);
                    }
                    process.clear();
                    process.putAll((Map<String, Object>) args[1]);
                    return null;
                }),
                "commentService", proxy(CommentService.class, (name, args) -> comments.add((Comment) args[0]) ? null : null),
                "userService", proxy(UserService.class, (name, args) -> "jan".equals(args[0]) ? jan : null),
                "sequenceService", proxy(SequenceService.class, (name, args) -> {
                    if (name.equals("sequenceExist")) {
                        return sequences.containsKey(args[0]);
                    }
                    if (name.equals("createSequence")) {
                        // createSequence stores the start value minus one, so that the first next
                        // value equals the start: a start of 1 stores 0, and the next call gives
                        // 1. Every other call counts up by one through merge, starting at 1 for an
                        // unknown name.
                        return sequences.put((String) args[0], ((Integer) args[1]).longValue() - 1);
                    }
                    return sequences.merge((String) args[0], 1L, Long::sum);
                }),
                "documentFinder", proxy(DocumentFinder.class, (name, args) -> Collections.emptyList()));
        db.sql("create table pr_countryconfig (countrysymbol varchar(5), companycode varchar(10), currency varchar(3), sapcountry varchar(3))");
        db.sql("insert into pr_countryconfig values ('PL', '1000', 'PLN', 'YES')");
        db.sql("create table pr_pl_acceptance_table_values_seq (step_approval varchar(3), limi_1 float8, approver_1 varchar(50),"
                + " limi_2 float8, approver_2 varchar(50), limi_3 float8, approver_3 varchar(50))");
        // One acceptance row for country pl, with limit steps 0, 5000 and 50000, each with its
        // approver.
        db.sql("insert into pr_pl_acceptance_table_values_seq values ('YES', 0, 'anna', 5000, 'marek', 50000, 'board')");
        // The table name carries @country@, and only the pr_pl_ table exists, so this lookup needs
        // the country as pl.
        db.query("CalcValuesApprovals_getData", "select * from pr_@country@_acceptance_table_values_seq");
        // Cost-centre rules as an inline list of patterns using * and ?, owners and limits; the
        // query returns only rows whose login equals :userlogin, and only when @country@ is pl.
        db.query("CalcCCOApprovals_getConditions", "select c.cost_center, c.owner, c.cco_limit from (values"
                + " ('jan','C1*','olga','100'),('*','C2??','piotr','0'),('*','C3*','ewa','0')) c(login, cost_center, owner, cco_limit)"
                + " where c.login = :userlogin and '@country@' = 'pl'");
        // The supplier is found only by the ten-digit number 0000000123 together with company code
        // 1000, so Start has to pad 123 before the lookup.
        db.query("StartInvoice - SuplierName", "select s.n as supplier_name, s.tax as supplier_tax, s.no as supplier_no,"
                + " 'Street 1' as supplier_address, 'Warsaw' as supplier_city, '14 days' as supplier_payment from (values"
                + " ('Acme','PL123','0000000123','1000')) s(n, tax, no, bukrs) where s.no = :suplier_name and s.bukrs = :company_code");
    }

    @AfterClass
    public static void tearDownClass() throws Exception {
        if (db != null) {
            db.close();
        }
    }

    @Before
    public void begin() {
        process.clear();
        comments.clear();
        sequences.clear();
        db.begin();
    }

    @After
    public void end() {
        db.end();
    }

    @Test
    public void invoiceValueApprovalClosesTheInvoiceWhereARequestGoesToProcurement() throws Exception {
        process.put("country_symbol", "PL");
        process.put("invoice_no", "FV/1");
        process.put("rate", 4.0);
        process.put("total_net_value", 1000.0);
        process.put("value_approver_nr", 1L);
        process.put("value_approver_current", "anna");
        process.put("value_approver_who_acce", "");
        // The current approver is added to value_approver_who_acce, and with these values the task
        // ends with Close invoice rather than another approval round.
        run(com.valdador.client.util.extension.invoicesProcess.automatictasks.CalcValuesApproval.class);
        assertEquals("Close invoice", process.get("Action"));
        assertEquals("anna", process.get("value_approver_who_acce"));
    }

    @Test
    public void invoiceCostCentreApprovalAsksTheOwnersOverTheirLimitsAndTheSuperior() throws Exception {
        process.put("country_symbol", "PL");
        process.put("rate", 2.0);
        process.put("approver", "jan");
        // Cost centres and amounts are parallel lists; 10,5 uses a decimal comma. C100's amount,
        // 40 or 80 at rate 2, stays under the C1* limit of 100, so that owner is not asked. C200
        // matches C2?? with limit 0, so its owner is asked, and the superior is added as well.
        process.put("cost_centre_cc", "C100;C200;");
        process.put("net_amount", "40;10,5;7");
        run(com.valdador.client.util.extension.invoicesProcess.automatictasks.CalcCCOApprovals.class);
        assertEquals("Done", process.get("Action"));
        assertEquals(new HashSet<>(Arrays.asList("piotr", "boss")),
                new HashSet<>(Arrays.asList(process.get("approval_cc_full_accept").toString().split(";"))));
    }

    @Test
    public void requestCostCentreApprovalAsksTheOwnersOverTheirLimits() throws Exception {
        process.put("country_symbol", "PL");
        process.put("pr_type", "cost");
        process.put("requestor_login", "jan");
        process.put("cost_centre_cc", "C100;C300");
        // C100's 60 at rate_pr 2.0 is 120, over the C1* limit of 100, so that owner is asked,
        // where 60 unconverted would not be; C300 matches C3* with limit 0. Unlike the invoice, no
        // superior is added.
        process.put("total", "60;1");
        process.put("rate_pr", 2.0);
        run(com.valdador.client.util.extension.purchaserequestion.automatictasks.CalcCCOApprovals.class);
        assertEquals("Done", process.get("Action"));
        assertEquals(new HashSet<>(Arrays.asList("olga", "ewa")),
                new HashSet<>(Arrays.asList(process.get("cost_center_owner_appro").toString().split(";"))));
    }

    @Test
    public void invoiceWithoutDocumentIsNotSentToMiddleware() throws Exception {
        // With no document found the task sets error and explains it in a comment instead of
        // throwing.
        process.put("reject", "");
        process.put("country_symbol", "PL");
        run(SendDataToMiddleware.class);
        assertEquals("error", process.get("Action"));
        assertEquals("No invoice document in process", comments.get(0).getComment());
    }

    @Test
    public void invoiceStartTakesTheCompanysSettingsAndTheSupplier() throws Exception {
        // Gross 123 and vat 23 give a net value of 100; the empty currency is filled from company
        // 1000's row, the supplier number is padded, .pdf is cut from barcode_no, and a non-empty
        // credit_memo becomes YES.
        process.put("company_code", "1000");
        process.put("currency", "");
        process.put("supplier_no", "123");
        process.put("barcode_no", "INV1.pdf");
        process.put("credit_memo", "x");
        process.put("gross_value", 123.0);
        process.put("vat", 23.0);
        run(Start.class);
        assertEquals(100.0, process.get("net_value"));
        assertEquals("PLN", process.get("currency"));
        assertEquals("PL", process.get("country_symbol"));
        assertEquals("0000000123", process.get("supplier_no"));
        assertEquals("Acme", process.get("supplier_name"));
        assertEquals("PL123", process.get("supplier_tax_id"));
        assertEquals("INV1", process.get("barcode_no"));
        assertEquals("YES", process.get("credit_memo"));
    }

    /** An invoice without its gross value fails the start task, for the engine to stop there. */
    @Test(expected = InvocationTargetException.class)
    public void invoiceStartWithoutTheGrossValueFails() throws Exception {
        // gross_value is missing; the task's exception reaches the test wrapped by the reflective
        // call in run.
        process.put("company_code", "1000");
        process.put("currency", "");
        process.put("supplier_no", "");
        process.put("vat", 23.0);
        run(Start.class);
    }

    @Test
    public void orderStatusWithoutTheMiddlewareIsAnErrorWithAComment() throws Exception {
        // The failure stays inside the task: it ends as the Action value and a comment, not as an
        // exception.
        process.put("order_information", "PO 1");
        process.put("country_symbol", "PL");
        run(ChangeOrderStatusInMiddleware.class);
        assertEquals("Error", process.get("Action"));
        assertTrue(comments.get(0).getComment().startsWith("Error: "));
    }

    @Test
    public void requestNotSentToTheMiddlewareGoesBackToProcurement() throws Exception {
        // The action the process came with is overwritten with back_to_pp when sending fails.
        process.put("Action", "send_po_to_supplier");
        process.put("country_symbol", "PL");
        run(SendToMiddleware.class);
        assertEquals("back_to_pp", process.get("Action"));
        assertTrue(comments.get(0).getComment().startsWith("SendToMiddleware ERROR."));
    }

    @Test
    public void rfqDataAddsTheNewRequestsBeforeTheSentOnes() throws Exception {
        // Every RFQ list starts empty, so the first run lists only the two new suppliers.
        for (String v : new String[] { "rfq_email", "rfq_contact_name", "rfq_response_date", "rfq_email_sent",
                "rfq_contact_name_sent", "rfq_response_date_sent", "rfq_date_sent", "offer" }) {
            process.put(v, "");
        }
        process.put("rfq_suppliers", "Acme;Beta");
        process.put("rfq_supplier_sent", "");
        // Each new supplier gets today's date and an empty offer, so two suppliers leave offer as
        // a single semicolon.
        run(SetRFQData.class);
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertEquals("Acme;Beta", process.get("rfq_supplier_sent"));
        assertEquals(today + ";" + today, process.get("rfq_date_sent"));
        assertEquals(";", process.get("offer"));

        process.put("rfq_suppliers", "Gamma");
        // A second run puts the new supplier before the ones sent earlier, and the date list grows
        // the same way.
        run(SetRFQData.class);
        assertEquals("Gamma;Acme;Beta", process.get("rfq_supplier_sent"));
        assertEquals(today + ";" + today + ";" + today, process.get("rfq_date_sent"));
    }

    @Test
    public void startOfARequestNumbersItInTheRequestersCountry() throws Exception {
        process.put("requestor_login", "jan");
        // The country, company code and currency come from pr_countryconfig for the requester's
        // unit; the number is the country, two-digit year and a five-digit counter, and the first
        // value 1 becomes 00001 because sequences was cleared.
        run(StartPR.class);
        String yy = new SimpleDateFormat("yy").format(new Date());
        assertEquals("PL", process.get("country_symbol"));
        assertEquals("S100", process.get("requestor_sap_login"));
        assertEquals("1000", process.get("company_code"));
        assertEquals("PLN", process.get("default_currency"));
        assertEquals("PL" + yy + "00001", process.get("purchase_requsition_no"));
    }

    @Test
    public void splitOfARequestNumbersTheNewOneInTheRequestersCountry() throws Exception {
        process.put("requestor_login", "jan");
        // The new request is numbered with the same scheme, from a fresh counter.
        run(SplitPR.class);
        assertEquals("YES", process.get("sap_country"));
        assertEquals(1.0, process.get("rate_pr"));
        assertEquals("PL" + new SimpleDateFormat("yy").format(new Date()) + "00001", process.get("purchase_requsition_no"));
    }

    /** Runs the task as the tool agent does for process p1, activity a1. */
    private static void run(Class<?> task) throws Exception {
        // execute is public and static and is invoked reflectively, so any exception a task throws
        // reaches the caller wrapped in InvocationTargetException.
        task.getMethod("execute", AppParameter.class, AppParameter.class).invoke(null,
                new AppParameter("processId", "processId", "IN", "p1", String.class),
                new AppParameter("activityId", "activityId", "IN", "a1", String.class));
    }

    /**
     * Receives only the method name and arguments, not the proxy or the Method.
     */
    interface Answer {
        Object answer(String method, Object[] args);
    }

    /**
     * Every call on the proxy, including toString, equals and hashCode, goes through answer; a
     * call with no arguments gets an empty array rather than null.
     */
    private static <T> T proxy(Class<T> type, Answer answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
                (p, method, args) -> answer.answer(method.getName(), args == null ? new Object[0] : args)));
    }
}
