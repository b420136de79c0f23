/*
 * Checks the invoice process's database-backed data choosers against stored queries over inline
 * VALUES rows instead of a real outside database. The class setup binds the test schema as the
 * outside datasource, then fills pm_querydatachooser: each query is stored under its name, and,
 * when stored through ifs, also under its name plus " (COUNT)". It also fills two virtual tables
 * read by the supplier choosers. Each test calls a chooser through choose, the way the servlet
 * does, and then reads the rows and often the reported total. Every test shares one static
 * ClientQueriesDb, opened once and wrapped in begin/end per test.
 */
package com.talrarex.util.extension.procesfaktur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talrarex.database.hibernate.DatabaseVendor;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.util.extension.procesfaktur.datachoosers.ActionId;
import com.talrarex.util.extension.procesfaktur.datachoosers.CodeA;
import com.talrarex.util.extension.procesfaktur.datachoosers.CodeC;
import com.talrarex.util.extension.procesfaktur.datachoosers.CodeD;
import com.talrarex.util.extension.procesfaktur.datachoosers.CodeE;
import com.talrarex.util.extension.procesfaktur.datachoosers.CodeF;
import com.talrarex.util.extension.procesfaktur.datachoosers.CodeG;
import com.talrarex.util.extension.procesfaktur.datachoosers.CodeH;
import com.talrarex.util.extension.procesfaktur.datachoosers.CodeI;
import com.talrarex.util.extension.procesfaktur.datachoosers.CodeJ;
import com.talrarex.util.extension.procesfaktur.datachoosers.DeliveryType;
import com.talrarex.util.extension.procesfaktur.datachoosers.EmployeeNumber;
import com.talrarex.util.extension.procesfaktur.datachoosers.ExecutionCode;
import com.talrarex.util.extension.procesfaktur.datachoosers.PreliminaryAttributionCode;
import com.talrarex.util.extension.procesfaktur.datachoosers.RelatedInvoice;
import com.talrarex.util.extension.procesfaktur.datachoosers.SupplierAccountNumber;
import com.talrarex.util.extension.procesfaktur.datachoosers.SupplierNip;
import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.client.util.extension.ClientQueriesDb;
import com.valdador.pwfl.procesfaktur.InvoiceProcessController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.json.JSONObject;
import org.postgresql.ds.PGSimpleDataSource;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

/**
 * The invoice process's data choosers that ask the outside IFS database: each reads its query and its
 * "(COUNT)" companion from pm_querydatachooser and runs them on the IFSResource datasource, which here is a
 * test schema bound under java:/comp/env (the stored queries are PostgreSQL over VALUES lists, with the upper-case
 * column aliases an Oracle database gives; see {@link IfsDatabase}). Called as the data chooser servlet calls them.
 */
public class ProcesFakturIfsDataChoosersDBTest {

    private static final String SCHEMA = "test_pf_ifs";
    /**
     * Paging tail added only to the main query, never to its count. The page holds last_item minus
     * first_item rows starting at first_item, so first_item 0 and last_item 1 yields one row.
     */
    private static final String PAGE = " offset :first_item limit (:last_item - :first_item)";
    /**
     * Opened once for the class and shared by every test and by the extra thread in the
     * concurrency test.
     */
    private static ClientQueriesDb db;

    @BeforeClass
    public static void setUp() throws Exception {
        db = ClientQueriesDb.open(SCHEMA);
        // Creates the vt_tables, vt_columns and vt_values tables that vtable fills below.
        db.sql(new String(Files.readAllBytes(Paths.get("src/main/resources/sql/50-virtualtables.sql")), "UTF-8"));
        // The name is the primary key, so a query and its count need distinct names, which ifs
        // gives them with the " (COUNT)" suffix.
        db.sql("create table pm_querydatachooser (name varchar(200) primary key, query text)");
        PGSimpleDataSource ds = com.talrarex.database.TestSchema.bindDataSource(SCHEMA);
        HibernateUtil.init(null, null, DatabaseVendor.PostgreSQL, null);
        // From here on the choosers' outside datasource is this test schema; tearDown unbinds it.
        IfsDatabase.bind(ds);
        // Each entry holds the query name, the key column, the description column and an extra
        // where clause; only the action-id query adds one, restricting rows to the chosen :kod_f.
        // The columns are aliased in upper case, and the tests read them back as lower-case keys.
        String[][] simple = { { "PF - Id działania", "id_dzialania", "opis", "and v.x = :kod_f" }, { "PF - Kod C", "kod_c", "opis", "" },
                { "PF - Kod E", "kod_e", "opis", "" }, { "PF - Kod F", "kod_f", "opis", "" }, { "PF - Kod G", "kod_g", "opis", "" },
                { "PF - Kod H", "kod_h", "opis", "" }, { "PF - Kod I", "kod_i", "opis", "" }, { "PF - Kod J", "kod_j", "opis", "" },
                { "PF - Typ dostawy", "typ_dostawy", "opis", "" }, { "PF - Nr pracownika", "nr_pracownika", "nazwa", "" },
                { "PF - Kod przetwarzania", "kod_przetwarzania", "opis", "" }, { "PF - Kod dekretacji wstępnej", "kod_dekretacji_wstepnej", "opis", "" } };
        for (String[] q : simple) {
            // Each of these queries also returns a constant TYP_PRELIMINARZA of 'B'. Of the four
            // rows, company 01 owns A1 Alpha, A2 Beta and A3 Alpine, so a text of "ALP" there
            // matches two rows (Alpha, Alpine), while B1 belongs to company 02.
            ifs(q[0], "v.k as \"" + q[1].toUpperCase() + "\", v.d as \"" + q[2].toUpperCase() + "\", 'B' as \"TYP_PRELIMINARZA\"",
                    "('01','A1','Alpha','F1'),('01','A2','Beta','F1'),('01','A3','Alpine','F2'),('02','B1','Alpha','F1')) v(s,k,d,x)",
                    "v.s = :symbol_spolki and lower(v.d) like :filtr " + q[3]);
        }
        // The two *_WYMAGANY columns are what the Code A test expects to find folded into one JSON
        // characteristic.
        ifs("PF - Kod A", "v.k as \"KOD_A\", v.d as \"OPIS\", 'T' as \"KOD_B_WYMAGANY\", 'N' as \"KOD_J_WYMAGANY\"",
                "('01','A1','Alpha')) v(s,k,d)", "v.s = :symbol_spolki and lower(v.d) like :filtr");
        // Column t is matched against :typ_preliminarza with LIKE: D2 has AB2 and D3 has XY, so
        // company 02 searched with "AB" keeps only D2.
        ifs("PF - Kod D", "v.k as \"KOD_D\", v.a as \"KOD_A\", v.c as \"KOD_C\", v.d as \"OPIS\"",
                "('01','D1','A9','C9','Alpha','AB1'),('02','D2','A8','C8','Alpha','AB2'),('02','D3','A7','C7','Alpha','XY')) v(s,k,a,c,d,t)",
                "v.s = :symbol_spolki and v.t like :typ_preliminarza and lower(v.d) like :filtr");
        // Supplier S1 has two invoices and S2 one with the same number, so the supplier condition
        // alone separates the two FV1/2026 rows.
        ifs("PF - Faktura odniesienia", "v.f as \"FAKTURA_ODNIESIENIA\"",
                "('01','S1','FV1/2026'),('01','S1','FV2/2026'),('01','S2','FV1/2026')) v(s,i,f)",
                "v.s = :symbol_spolki and v.i = :id_dostawcy and lower(v.f) like :filtr");
        ifs("PF - Nr rachunku dostawcy", "v.n as \"NR_RACHUNKU_DOSTAWCY\"",
                "('01','S1','PRZELEW','PL11 1000'),('01','S1','GOTOWKA','PL22 2000')) v(s,i,m,n)",
                "v.s = :symbol_spolki and v.i = :id_dostawcy and v.m = :domyslna_metoda_platnosci and lower(v.n) like :filtr");
        ifs("PF - NIP dostawcy", "v.n as \"NIP_DOSTAWCY\", v.i as \"ID_DOSTAWCY\", v.i || ' sp. z o.o.' as \"NAZWA_DOSTAWCY\","
                + " 'Ulica 1' as \"ADRES_DOSTAWCY\", 'G1' as \"GR_DOSTAWCOW\"", "('01','S1','5250000001'),('01','S2','5250000002')) v(s,i,n)",
                "v.s = :symbol_spolki and v.i not in (:zablokowani_dostawcy) and v.n like :filtr");
        // Stored directly, with neither paging nor a count companion, and with every quote doubled
        // because the query sits inside an SQL string literal. For code '23' company 01 has rate
        // 23.00 and company 02 has 22.00.
        db.sql("insert into pm_querydatachooser values ('PF - Kod podatku VAT', 'select v.k as \"KOD_PODATKU_VAT\", v.r as \"STAWKA_PODATKU_VAT\""
                + " from (values (''01'',''23'',23.00),(''01'',''8'',8.00),(''02'',''23'',22.00)) v(s,k,r) where v.s = :symbol_spolki and v.k in (:kody_vat)')");
        vtable("pf_domyslne_metody_platnosci", new String[] { "symbol_spolki", "domyslna_metoda_platnosci" }, new String[] { "01", "PRZELEW" });
        vtable("pf_zablokowani_dostawcy", new String[] { "id_dostawcy", "komentarz" }, new String[] { "S2", "zaległości" });
    }

    /** Stores a query and its count companion over the rows given as the tail of a VALUES list. */
    private static void ifs(String name, String columns, String values, String where) throws Exception {
        // The values argument carries its own closing parentheses and the alias, so "(values "
        // plus that tail forms a complete derived table.
        String from = " from (values " + values + " where " + where;
        // Quotes are doubled for the enclosing literal. Ordering by the first column, the key,
        // keeps pages stable, so a page of one row for "ALP" is A1.
        db.sql("insert into pm_querydatachooser values ('" + name + "', 'select " + columns.replace("'", "''")
                + from.replace("'", "''") + " order by 1" + PAGE + "')");
        // Same rows and conditions as the main query, with no order or paging, giving the total
        // across every page.
        db.sql("insert into pm_querydatachooser values ('" + name + " (COUNT)', 'select count(*) as \"COUNT\"" + from.replace("'", "''") + "')");
    }

    /**
     * Each row array is indexed by column position, and row_count is set to the number of row
     * arrays.
     */
    private static void vtable(String id, String[] columns, String[]... rows) throws Exception {
        db.sql("insert into vt_tables (id, row_count) values ('" + id + "', " + rows.length + ")");
        for (int i = 0; i < columns.length; i++) {
            db.sql("insert into vt_columns (table_id, id, position) values ('" + id + "', '" + columns[i] + "', " + i + ")");
            for (int r = 0; r < rows.length; r++) {
                // One vt_values entry per cell, keyed by table, row index and column id.
                db.sql("insert into vt_values values ('" + id + "', " + r + ", '" + columns[i] + "', '" + rows[r][i] + "')");
            }
        }
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // Unbinds the outside datasource before closing the shared database.
        IfsDatabase.unbind();
        if (db != null) {
            db.close();
        }
    }

    @Before
    public void begin() {
        db.begin();
    }

    @After
    public void end() {
        db.end();
    }

    /**
     * The criteria are alternating key/value pairs, so an odd count fails on criteria[i + 1]. The
     * filter text goes under the servlet's query parameter name.
     */
    private static List<Map<String, String>> choose(DataChooser chooser, int start, int limit, String filter, String... criteria) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("GetDataChooserContentServlet_parameter_query", filter);
        for (int i = 0; i < criteria.length; i += 2) {
            map.put(criteria[i], criteria[i + 1]);
        }
        return chooser.getDataChooserResult(start, limit, null, null, map, new HashMap<String, String>());
    }

    /** The choosers that show one IFS query's code and description for the company, paged by the query. */
    @Test
    public void codeChoosersShowTheCompanysCodesMatchingTheTextWithTheQuerysCount() {
        // Parallel to keys: keys[i] is the key column that choosers[i] returns, so the two arrays
        // must stay in the same order.
        DataChooser[] choosers = { new CodeC(), new CodeE(), new CodeF(), new CodeG(), new CodeH(), new CodeI(), new CodeJ(),
                new DeliveryType(), new EmployeeNumber(), new ExecutionCode(), new PreliminaryAttributionCode() };
        String[] keys = { "kod_c", "kod_e", "kod_f", "kod_g", "kod_h", "kod_i", "kod_j", "typ_dostawy", "nr_pracownika", "kod_przetwarzania",
                "kod_dekretacji_wstepnej" };
        for (int i = 0; i < choosers.length; i++) {
            // A page of one row out of the two that "ALP" matches for company 01.
            List<Map<String, String>> rows = choose(choosers[i], 0, 1, "ALP", "symbol_spolki", "01");
            assertEquals(keys[i], 1, rows.size());
            assertEquals(keys[i], "A1", rows.get(0).get(keys[i]));
            // The count is reported separately and must not show up as a column of a row.
            assertFalse(keys[i], rows.get(0).containsKey("count"));
            // The total is that of the whole search (Alpha and Alpine, so 2), not the page size of
            // 1.
            assertEquals(keys[i], 2, choosers[i].getDataChooserResultSize(null, null));
        }
        // The constant 'B' that every simple query returns arrives under a lower-case key.
        assertEquals("B", choose(new CodeF(), 0, 5, "", "symbol_spolki", "01").get(0).get("typ_preliminarza"));
    }

    /** A second user's search of another company while the first user's request is between its rows and its total. */
    @Test
    public void codesCDFAndExecutionCodeTotalIsThatOfTheRequestsOwnSearch() throws Exception {
        DataChooser[] choosers = { new CodeC(), new CodeD(), new CodeF(), new ExecutionCode() };
        // Totals of each chooser's empty search for company 01: three codes (A1, A2, A3) for C, F
        // and ExecutionCode, and only D1 for Code D.
        int[] totals = { 3, 1, 3, 3 };
        for (int i = 0; i < choosers.length; i++) {
            DataChooser chooser = choosers[i];
            choose(chooser, 0, 10, "", "symbol_spolki", "01", "typ_preliminarza", "");
            // A second request, made on its own thread with its own begin/end, asks for company 02
            // between the first request and the reading of its total.
            Thread other = new Thread(() -> {
                db.begin();
                choose(chooser, 0, 10, "", "symbol_spolki", "02", "typ_preliminarza", "");
                db.end();
            });
            other.start();
            // Joining makes sure the other search has finished before the first request's total is
            // read.
            other.join();
            assertEquals(totals[i], chooser.getDataChooserResultSize(null, null));
        }
    }

    @Test
    public void actionIdsOfTheChosenCodeF() {
        // Of company 01's rows matching "al", only A3 Alpine carries F2; A1 Alpha belongs to F1.
        List<Map<String, String>> rows = choose(new ActionId(), 0, 10, "al", "symbol_spolki", "01", "kod_f", "F2");
        assertEquals(1, rows.size());
        assertEquals("A3", rows.get(0).get("id_dzialania"));
        assertEquals("Alpine", rows.get(0).get("opis"));
    }

    @Test
    public void codeAJoinsTheRequiredColumnsIntoOneCharacteristic() {
        Map<String, String> row = choose(new CodeA(), 0, 10, "", "symbol_spolki", "01").get(0);
        assertEquals("A1", row.get("kod_a"));
        // The required-column flags are not kept as keys of their own.
        assertFalse(row.containsKey("kod_b_wymagany"));
        // The flags 'T' and 'N' are read from the JSON under the keys kod_b and kod_j.
        org.json.JSONObject characteristic = new org.json.JSONObject(row.get("charakterystyka_kolumn"));
        assertEquals("T", characteristic.getString("kod_b"));
        assertEquals("N", characteristic.getString("kod_j"));
        assertFalse(characteristic.has("kod_c"));
    }

    @Test
    public void codeDOfCompany02FollowsThePreliminaryTypeOthersKeepTheirCodesAAndC() {
        // Company 02 with type "AB" keeps D2 (AB2) and drops D3 (XY); Code A comes from the row
        // (A8), not from the criterion A0.
        List<Map<String, String>> of02 = choose(new CodeD(), 0, 10, "", "symbol_spolki", "02", "typ_preliminarza", "AB", "kod_a", "A0", "kod_c", "C0");
        assertEquals(1, of02.size());
        assertEquals("D2", of02.get(0).get("kod_d"));
        assertEquals("A8", of02.get(0).get("kod_a"));
        // Company 01 still gets D1 under type "ZZ", even though its stored type is AB1, and its
        // Codes A and C are the criteria A0 and C0 rather than the row's A9 and C9.
        Map<String, String> of01 = choose(new CodeD(), 0, 10, "", "symbol_spolki", "01", "typ_preliminarza", "ZZ", "kod_a", "A0", "kod_c", "C0").get(0);
        assertEquals("D1", of01.get("kod_d"));
        assertEquals("A0", of01.get("kod_a"));
        assertEquals("C0", of01.get("kod_c"));
    }

    @Test
    public void relatedInvoicesOfTheSupplierMatchTheTextWithoutSpaces() {
        // The text "fv 1" matches FV1/2026 of supplier S1 but not FV2/2026; S2's FV1/2026 is
        // excluded by the supplier.
        List<Map<String, String>> rows = choose(new RelatedInvoice(), 0, 10, "fv 1", "symbol_spolki", "01", "id_dostawcy", "S1");
        assertEquals(1, rows.size());
        assertEquals("FV1/2026", rows.get(0).get("faktura_odniesienia"));
        // A fresh instance reports the total of the request just made, so that total is not held
        // only by the instance that ran it.
        assertEquals(1, new RelatedInvoice().getDataChooserResultSize(null, null));
    }

    @Test
    public void supplierAccountsAreThoseOfTheCompanysDefaultPaymentWay() {
        // Company 01's default is PRZELEW, so only the PL11 account is returned; the GOTOWKA one
        // is not.
        List<Map<String, String>> rows = choose(new SupplierAccountNumber(), 0, 10, "pl 1", "symbol_spolki", "01", "id_dostawcy", "S1");
        assertEquals(1, rows.size());
        assertEquals("PL11 1000", rows.get(0).get("nr_rachunku_dostawcy"));
        // Company 02 has no row in the default-method table, so nothing is returned.
        assertTrue("a company without a default payment way gets none",
                choose(new SupplierAccountNumber(), 0, 10, "", "symbol_spolki", "02", "id_dostawcy", "S1").isEmpty());
    }

    /** The invoice form sends its spreadsheet rows to the invoice process controller for the rates of their VAT codes. */
    @Test
    public void invoiceProcessControllerAnswersTheRatesOfTheSpreadsheetsVatCodes() throws Exception {
        MockMvc mvc = MockMvcBuilders.standaloneSetup(new InvoiceProcessController()).build();
        // The second spreadsheet row has an empty VAT code, and the answer still has to give the
        // rate of code 23.
        String json = mvc.perform(MockMvcRequestBuilders.post("/invoiceProcess/getVatRates").contentType(MediaType.APPLICATION_JSON)
                .param("companySymbol", "01").param("xlsData", "[{\"Kod podatku VAT\":\"23\"},{\"Kod podatku VAT\":\"\"}]"))
                .andReturn().getResponse().getContentAsString();
        // The rate is company 01's 23.00, not company 02's 22.00; optString gives "" when the code
        // is missing from the answer.
        assertEquals(json, "23.00", new JSONObject(json).optString("23"));
    }

    @Test
    public void supplierNipsLeaveOutTheBannedSuppliers() {
        // "525" matches both NIPs of company 01; S2 is in the blocked-supplier table, which leaves
        // S1.
        List<Map<String, String>> rows = choose(new SupplierNip(), 0, 10, "525", "symbol_spolki", "01");
        assertEquals(1, rows.size());
        assertEquals("S1", rows.get(0).get("id_dostawcy"));
        assertEquals("S1 sp. z o.o.", rows.get(0).get("nazwa_dostawcy"));
    }
}
