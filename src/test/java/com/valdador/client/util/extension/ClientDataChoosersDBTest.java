/*
 * Calls each purchase-request and invoice data chooser with the criteria a form would send and
 * checks the rows it returns. setUpClass opens a schema through ClientQueriesDb, installs a
 * ProcessFinder proxy and stores one SQL text per chooser name, built from inline VALUES lists so
 * no data tables are needed. Several texts compare a literal '@country@' with 'pl', so they match
 * only once the chooser has replaced that marker. sap builds the shared criteria, column picks one
 * column from the rows, and begin and end wrap every test in db.begin and db.end.
 */
package com.valdador.client.util.extension;

import static org.junit.Assert.assertEquals;

import com.valdador.client.util.extension.purchaserequestion.datachoosers.ArchivalPrProcess;
import com.valdador.client.util.extension.purchaserequestion.datachoosers.Assets;
import com.valdador.client.util.extension.purchaserequestion.datachoosers.CostCentre;
import com.valdador.client.util.extension.purchaserequestion.datachoosers.Currency;
import com.valdador.client.util.extension.purchaserequestion.datachoosers.DeliveryAddress;
import com.valdador.client.util.extension.purchaserequestion.datachoosers.FixedAsset;
import com.valdador.client.util.extension.purchaserequestion.datachoosers.GLAccount;
import com.valdador.client.util.extension.purchaserequestion.datachoosers.InternalOrder;
import com.valdador.client.util.extension.purchaserequestion.datachoosers.LanguageList;
import com.valdador.client.util.extension.purchaserequestion.datachoosers.MaterialGroup;
import com.valdador.client.util.extension.purchaserequestion.datachoosers.MaterialIndex;
import com.valdador.client.util.extension.purchaserequestion.datachoosers.PRType;
import com.valdador.client.util.extension.purchaserequestion.datachoosers.ProjectName;
import com.valdador.client.util.extension.purchaserequestion.datachoosers.PurchaseRequisitionCategory;
import com.valdador.client.util.extension.purchaserequestion.datachoosers.RFQSupplier;
import com.valdador.client.util.extension.purchaserequestion.datachoosers.RFQText;
import com.valdador.client.util.extension.purchaserequestion.datachoosers.StorageLocation;
import com.valdador.client.util.extension.purchaserequestion.datachoosers.SuplierName;
import com.valdador.client.util.extension.purchaserequestion.datachoosers.UnityOfMeasurement;
import com.valdador.client.util.extension.invoicesProcess.datachoosers.InvestmentOrder;
import com.valdador.client.util.extension.invoicesProcess.datachoosers.PoLineItem;
import com.valdador.client.util.extension.invoicesProcess.datachoosers.PoMaterialNumber;
import com.valdador.client.util.extension.invoicesProcess.datachoosers.PoVatCode;
import com.valdador.client.util.extension.invoicesProcess.datachoosers.VatCode;
import com.valdador.pwfl.search.sql.SimpleSQLFilter;
import com.valdador.pwfl.workflow.process.Process;
import com.valdador.pwfl.workflow.process.ProcessFinder;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The data choosers of the purchase-request and invoice processes (004) as the form calls them: the criteria
 * hold the form's values and the text typed in the chooser; each reads its SQL from pm_cust_queries by name
 * and runs it through the program's SQLFinder on the test schema (the SAP branch: sap_country YES).
 */
public class ClientDataChoosersDBTest {

    /**
     * The criteria key that carries the text typed into the chooser.
     */
    private static final String Q = "GetDataChooserContentServlet_parameter_query";
    /**
     * VAT codes for invoices with two rates, so the VAT-amount test can check two computed values;
     * the description is matched lower-cased.
     */
    private static final String VAT_INVOICE = "select v.code as vat_code, v.rate as vat_rate, v.d as \"desc\", 'MWST' as kschl"
            + " from (values ('V23','23','standard','@country@'),('V8','8','reduced','@country@')) v(code, rate, d, country)"
            + " where v.country = 'pl' and lower(v.d) like :filter order by 1";
    /**
     * VAT codes keyed by company and language, installed only by the PO test in place of
     * VAT_INVOICE.
     */
    private static final String VAT_PO = "select v.code as vat_code, v.rate as vat_rate, v.prctr from (values"
            + " ('A20','20','P1','at','de'),('A10','10','P1','at','en')) v(code, rate, prctr, bukrs, spras)"
            + " where v.bukrs = :company_code and v.spras = :spras and lower(v.code) like :filter";
    private static ClientQueriesDb db;
    /**
     * Every filter list the ProcessFinder proxy receives is appended here so a test can inspect
     * the SimpleSQLFilter values.
     */
    private static final List<Object> filtersSeen = new ArrayList<>();

    @BeforeClass
    public static void setUpClass() throws Exception {
        // The proxy always returns PR/7, PR/9 and PR/8 in that order whatever the filters, so any
        // sorting or paging the test sees is done by the chooser itself.
        db = ClientQueriesDb.open("test_client_datachoosers", "processFinder", Proxy.newProxyInstance(
                ProcessFinder.class.getClassLoader(), new Class<?>[] { ProcessFinder.class }, (p, m, args) -> {
                    filtersSeen.addAll((List<?>) args[1]);
                    return Arrays.asList(process("p7", "PR/7"), process("p9", "PR/9"), process("p8", "PR/8"));
                }));
        // Company 1000 has two assets and only Laptop matches lap; A3 belongs to company 2000.
        db.query("Assets", "select a.asset, a.txt50 from (values ('1000','A1','Laptop'),('1000','A2','Printer'),"
                + "('2000','A3','Laptop B')) a(bukrs, asset, txt50) where a.bukrs = :company_code and lower(a.txt50) like :filter");
        // The task user's conditions: C100 exactly and C2* as a pattern, feeding the @conditions@
        // part of the CostCentre query.
        db.query("CostCentre_getConditions", "select c.cost_center from (values ('jan','C100;C2*','@country@')) "
                + "c(login, cost_center, country) where c.login = :userlogin and c.country = 'pl'");
        // C300 is there to be excluded by the conditions and C201 by its company 2000.
        db.query("CostCentre", "select k.kostl as costcentre, k.ltext as ccdescription, k.prctr as profitcenter from (values "
                + "('1000','C100','Sales','P1','en'),('1000','C200','Stores','P2','en'),('1000','C300','IT','P3','en'),"
                + "('2000','C201','Other','P4','en')) k(bukrs,kostl,ltext,prctr,spras) where k.bukrs = :bukrs "
                + "and k.spras = :country_symbol and lower(k.ltext) like :filter and (@conditions@) order by 1");
        // Rates are per target currency: two into PLN and one into USD.
        db.query("Currency_now", "select c.cur as currency, c.rate from (values ('EUR','4.30','PLN'),('USD','3.90','PLN'),"
                + "('EUR','1.10','USD')) c(cur, rate, curto) where c.curto = :currency_to and lower(c.cur) like :filter");
        db.query("DeliveryAddress", "select d.address, d.plant, d.name from (values ('Main St 1','P01','Works','1000'),"
                + "('Side St 2','P02','Store','1000')) d(address, plant, name, bukrs) where d.bukrs = :bukrs and lower(d.name) like :filter");
        db.query("FixedAsset", "select f.x as fixedasset from (values ('Building'),('Car')) f(x) where lower(f.x) like :filter");
        // :country_symbol must carry the user language for these tests to pass: EN selects 400100,
        // and in the invoice test de selects 400200.
        db.query("GLAccount", "select g.acc as glaccount, g.txt as description from (values ('400100','Office','1000','EN'),"
                + "('400200','Travel','1000','DE')) g(acc, txt, bukrs, spras) where g.bukrs = :company_code "
                + "and g.spras = upper(:country_symbol) and lower(g.txt) like :filter");
        db.query("InternalOrder", "select o.id as iorders, o.txt as description, o.prctr from (values ('IO1','Fair','P1','1000'),"
                + "('IO2','Event','P2','2000')) o(id, txt, prctr, bukrs) where o.bukrs = :company_code and lower(o.txt) like :filter");
        // The same id exists in two languages; the en row is expected, so :country_symbol receives
        // the lower-cased user language.
        db.query("MaterialGroup", "select g.id as materialgroup, g.txt as description from (values ('MG1','Paper','en'),"
                + "('MG1','Papier','de')) g(id, txt, spras) where g.spras = :country_symbol and lower(g.txt) like :filter");
        // Company 1000 is bound to :country_code, and with plant P02 only M2 is left.
        db.query("MaterialIndex", "select m.id as materialindex, 'MG1' as materialgroup, m.txt as shortmaterialtext, 'piece' as unit,"
                + " 'PC' as unit_symbol, '2.50' as unitprice, 'PLN' as currency, 'S1' as supplier, 'Acme' as supplier_name,"
                + " m.lgort as storage_location from (values ('M1','Pen','1000','P01','en','L1'),('M2','Pencil','1000','P02','en','L2'))"
                + " m(id, txt, bukrs, werks, spras, lgort) where m.bukrs = :country_code and m.werks = :plant"
                + " and m.spras = :country_symbol and lower(m.txt) like :filter");
        // No filter: both types are listed, sorted by name.
        db.query("PRType", "select t as prtype from (values ('Standard'),('Service')) x(t) order by 1");
        db.query("ProjectName", "select p.id as project, p.txt as description from (values ('PRJ1','Roof'),('PRJ2','Road'))"
                + " p(id, txt) where lower(p.txt) like :filter");
        // Matches only when :spras_iso is en and @country@ has become pl.
        db.query("PurchaseRequisitionCategory", "select c.cat as category, c.mgr as manager from (values ('IT','anna','en','@country@'),"
                + "('Office','piotr','en','@country@')) c(cat, mgr, spras, country) where c.spras = :spras_iso and c.country = 'pl'"
                + " and lower(c.cat) like :filter order by 1");
        // History of process p1: an earlier category and its manager, as variable value and
        // definition id; the p2 row must not appear.
        db.query("PurchaseRequisitionCategory-REQUESTOR HIST", "select h.v as variablevaluevchar, h.d as variabledefinitionid from"
                + " (values ('Travel','purchase_requisition_ca','p1'),('marek','category_manager','p1'),('Other','purchase_requisition_ca','p2'))"
                + " h(v, d, pid) where h.pid = :processid");
        db.query("RFQ text", "select r.t as rfqtext from (values ('Please quote'),('Urgent offer')) r(t) where lower(r.t) like :filter");
        db.query("Storage Location", "select s.id as storage_location, s.txt as description from (values ('L1','Main','P01','1000'),"
                + "('L2','Cold','P02','1000')) s(id, txt, werks, bukrs) where s.werks = :plant and s.bukrs = :company_code and lower(s.txt) like :filter");
        // Supplier rows carry mail and contact columns, which RFQSupplier is expected to expose
        // under its own names.
        db.query("SuplierName", "select s.n as supplier_name, 'PL123' as supplier_tax, s.no as supplier_no, 'Street 1' as supplier_address,"
                + " 'Warsaw' as supplier_city, '14 days' as supplier_payment, 'paper' as supplier_material, s.mail as supplier_email_address,"
                + " 'DAP' as supplier_incoterms, s.contact as supplier_contact_name from (values ('Acme','S1','sales@acme.example','Jan','1000'),"
                + "('Beta','S2','office@beta.example','Ewa','1000')) s(n, no, mail, contact, bukrs) where s.bukrs = :company_code"
                + " and lower(s.n) like :filter");
        // A unit matches by description with LIKE or by symbol exactly, using the typed text
        // without its % wildcards in :filter_without_percent.
        db.query("UnityOfMeasurement", "select u.id as unit, u.txt as description, u.sym as symbol from (values ('ST','piece','PC','en','@country@'),"
                + "('KG','kilogram','KG','en','@country@')) u(id, txt, sym, spras, country) where u.spras = :spras_iso and u.country = 'pl'"
                + " and (lower(u.txt) like :filter or lower(u.sym) = :filter_without_percent)");
        // VAT_INVOICE is the default text; the PO test swaps it and puts it back.
        db.query("VAT Code", VAT_INVOICE);
    }

    @AfterClass
    public static void tearDownClass() throws Exception {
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

    @Test
    public void assetsOfTheCompanyMatchingTheTypedText() {
        // Typed lap matches only Laptop of company 1000.
        List<Map<String, Object>> rows = new Assets().getDataChooserResult(0, 10, null, null, sap("lap"), null);
        assertEquals(1, rows.size());
        assertEquals("A1", rows.get(0).get("asset"));
        // The size is asked with null criteria and keys and must still be 1.
        assertEquals(1, new Assets().getDataChooserResultSize(null, null));
    }

    @Test
    public void costCentresAreThoseTheUsersAcceptanceConditionsAllow() {
        Map<String, String> criteria = sap("");
        // The task user's conditions allow C100 and C200; C300 and company 2000's C201 drop out.
        criteria.put("activityDefId", "Supervisor_Approval");
        List<Map<String, Object>> rows = new CostCentre().getDataChooserResult(0, 10, null, null, criteria, null);
        assertEquals(Arrays.asList("C100", "C200"), column(rows, "costcentre"));
    }

    @Test
    public void currenciesStartWithTheLocalOneAtRateOne() {
        Map<String, String> criteria = sap("eu");
        criteria.put("default_currency", "pln");
        // The local currency comes first at rate 1.00 with its case as given, while :currency_to
        // must receive PLN for the EUR row at 4.30 to match; USD into PLN is dropped by the typed
        // eu.
        List<Map<String, Object>> rows = new Currency().getDataChooserResult(0, 10, null, null, criteria, null);
        assertEquals(Arrays.asList("pln", "EUR"), column(rows, "currency"));
        assertEquals(Arrays.asList("1.00", "4.30"), column(rows, "rate"));
    }

    @Test
    public void deliveryAddressesOfTheCompany() {
        // Upper-case STO still matches Store, so the typed text reaches the LIKE lower-cased.
        List<Map<String, Object>> rows = new DeliveryAddress().getDataChooserResult(0, 10, null, null, sap("STO"), null);
        assertEquals(Arrays.asList("P02"), column(rows, "plant"));
    }

    @Test
    public void fixedAssetsMatchingTheText() {
        assertEquals(Arrays.asList("Car"), column(new FixedAsset().getDataChooserResult(0, 10, null, null, sap("ca"), null), "fixedasset"));
    }

    @Test
    public void glAccountsInTheUsersLanguage() {
        assertEquals(Arrays.asList("400100"), column(new GLAccount().getDataChooserResult(0, 10, null, null, sap(""), null), "glaccount"));
    }

    @Test
    public void internalOrdersOfTheCompany() {
        assertEquals(Arrays.asList("IO1"), column(new InternalOrder().getDataChooserResult(0, 10, null, null, sap(""), null), "iorders"));
    }

    @Test
    public void languagesAreTheCountrysAndEnglish() {
        // No stored query is set up for LanguageList; the list is the country symbol followed by
        // EN.
        assertEquals(Arrays.asList("PL", "EN"), column(new LanguageList().getDataChooserResult(0, 10, null, null, sap(""), null), "language"));
    }

    @Test
    public void materialGroupsInTheUsersLanguage() {
        assertEquals(Arrays.asList("Paper"), column(new MaterialGroup().getDataChooserResult(0, 10, null, null, sap("pa"), null), "description"));
    }

    @Test
    public void materialsOfThePlantWithTheirStorageLocation() {
        Map<String, String> criteria = sap("pen");
        // Plant P02 leaves M2, whose storage location L2 comes from the query's lgort column.
        criteria.put("plant", "P02");
        List<Map<String, Object>> rows = new MaterialIndex().getDataChooserResult(0, 10, null, null, criteria, null);
        assertEquals(Arrays.asList("M2"), column(rows, "materialindex"));
        assertEquals("L2", rows.get(0).get("storage_location"));
    }

    @Test
    public void requestTypesAllListed() {
        // Both types come back sorted, and the size agrees with the two rows.
        assertEquals(Arrays.asList("Service", "Standard"), column(new PRType().getDataChooserResult(0, 10, null, null, sap(""), null), "prtype"));
        assertEquals(2, new PRType().getDataChooserResultSize(null, null));
    }

    @Test
    public void projectsMatchingTheText() {
        assertEquals(Arrays.asList("PRJ2"), column(new ProjectName().getDataChooserResult(0, 10, null, null, sap("roa"), null), "project"));
    }

    @Test
    public void theRequestersEarlierCategoryComesFirstAtSupervisorApproval() {
        Map<String, String> criteria = sap("");
        // activityId supervisor_approval with processId p1 brings in p1's history: its category is
        // expected first with its manager, then the query's rows in order.
        criteria.put("activityId", "supervisor_approval");
        criteria.put("processId", "p1");
        List<Map<String, Object>> rows = new PurchaseRequisitionCategory().getDataChooserResult(0, 10, null, null, criteria, null);
        assertEquals(Arrays.asList("Travel", "IT", "Office"), column(rows, "category"));
        assertEquals("marek", rows.get(0).get("manager"));
    }

    @Test
    public void rfqSuppliersCarryTheSuppliersMailAndContact() {
        // The query's supplier_name, supplier_email_address and supplier_contact_name are expected
        // under the keys supplier, email and contactname.
        List<Map<String, Object>> rows = new RFQSupplier().getDataChooserResult(0, 10, null, null, sap("bet"), null);
        assertEquals(1, rows.size());
        assertEquals("Beta", rows.get(0).get("supplier"));
        assertEquals("office@beta.example", rows.get(0).get("email"));
        assertEquals("Ewa", rows.get(0).get("contactname"));
    }

    @Test
    public void rfqTextsMatchingTheText() {
        assertEquals(Arrays.asList("Urgent offer"), column(new RFQText().getDataChooserResult(0, 10, null, null, sap("urg"), null), "rfqtext"));
    }

    @Test
    public void storageLocationsOfThePlant() {
        Map<String, String> criteria = sap("");
        criteria.put("plant", "P01");
        assertEquals(Arrays.asList("L1"), column(new StorageLocation().getDataChooserResult(0, 10, null, null, criteria, null), "storage_location"));
    }

    @Test
    public void suppliersOfTheCompanyMatchingTheName() {
        List<Map<String, Object>> rows = new SuplierName().getDataChooserResult(0, 10, null, null, sap("acm"), null);
        assertEquals(Arrays.asList("S1"), column(rows, "supplier_no"));
        assertEquals(1, new SuplierName().getDataChooserResultSize(null, null));
    }

    @Test
    public void unitsMatchByNameOrExactSymbol() {
        // kilo matches the description; pc matches the symbol exactly through the filter without
        // wildcards.
        assertEquals(Arrays.asList("KG"), column(new UnityOfMeasurement().getDataChooserResult(0, 10, null, null, sap("kilo"), null), "unit"));
        assertEquals(Arrays.asList("ST"), column(new UnityOfMeasurement().getDataChooserResult(0, 10, null, null, sap("pc"), null), "unit"));
    }

    @Test
    public void archivalRequestsOfTheRequesterNewestFirstAndPaged() {
        filtersSeen.clear();
        Map<String, String> criteria = sap("pr/");
        criteria.put("requestor_login", "jan");
        criteria.put("processId", "p1");
        // Offset 0 and limit 2 over the proxy's PR/7, PR/9 and PR/8 give PR/9 and PR/8, so the
        // chooser sorts by number, newest first, before cutting.
        List<Map<String, String>> rows = new ArchivalPrProcess().getDataChooserResult(0, 2, null, null, criteria, null);
        assertEquals(Arrays.asList("PR/9", "PR/8"), column(rows, "purchase_requsition_no"));
        assertEquals("p9", rows.get(0).get("processid"));
        // The fourth filter the finder receives holds the typed text upper-cased and wrapped in %.
        assertEquals("%PR/%", ((SimpleSQLFilter) filtersSeen.get(3)).getValue());
    }

    @Test
    public void invoiceAssetsAreTheRequestsAssetsWithTheirCount() {
        // The invoice Assets chooser reads the same stored Assets query and, with an empty filter,
        // lists both assets of company 1000.
        assertEquals(Arrays.asList("A1", "A2"), column(new com.valdador.client.util.extension.invoicesProcess.datachoosers.Assets()
                .getDataChooserResult(0, 10, null, null, sap(""), null), "asset"));
        assertEquals(2, new com.valdador.client.util.extension.invoicesProcess.datachoosers.Assets().getDataChooserResultSize(null, null));
    }

    @Test
    public void invoiceCostCentresAreTheRequestsWithTheirCount() {
        Map<String, String> criteria = sap("sto");
        // Typed sto leaves only Stores (C200), which the C2* condition allows.
        criteria.put("activityDefId", "invoices_with_mismatch");
        assertEquals(Arrays.asList("C200"), column(new com.valdador.client.util.extension.invoicesProcess.datachoosers.CostCentre()
                .getDataChooserResult(0, 10, null, null, criteria, null), "costcentre"));
        assertEquals(1, new com.valdador.client.util.extension.invoicesProcess.datachoosers.CostCentre().getDataChooserResultSize(null, null));
    }

    @Test
    public void invoiceCurrenciesAreTheRequestsWithTheirCount() {
        Map<String, String> criteria = sap("");
        // With USD as the default, USD is listed first and EUR is read at its rate into USD.
        criteria.put("default_currency", "USD");
        assertEquals(Arrays.asList("USD", "EUR"), column(new com.valdador.client.util.extension.invoicesProcess.datachoosers.Currency()
                .getDataChooserResult(0, 10, null, null, criteria, null), "currency"));
        assertEquals(1, new com.valdador.client.util.extension.invoicesProcess.datachoosers.Currency().getDataChooserResultSize(null, null));
    }

    @Test
    public void invoiceGlAccountsAreTheRequests() {
        Map<String, String> criteria = sap("");
        // userLanguage de selects the DE account.
        criteria.put("userLanguage", "de");
        assertEquals(Arrays.asList("400200"), column(new com.valdador.client.util.extension.invoicesProcess.datachoosers.GLAccount()
                .getDataChooserResult(0, 10, null, null, criteria, null), "glaccount"));
    }

    @Test
    public void invoiceInternalOrdersAreTheRequests() {
        Map<String, String> criteria = sap("");
        // company_code 2000 overrides the 1000 from sap and finds IO2.
        criteria.put("company_code", "2000");
        assertEquals(Arrays.asList("IO2"), column(new com.valdador.client.util.extension.invoicesProcess.datachoosers.InternalOrder()
                .getDataChooserResult(0, 10, null, null, criteria, null), "iorders"));
    }

    @Test
    public void invoiceSuppliersAreTheRequests() {
        assertEquals(Arrays.asList("Acme", "Beta"), column(new com.valdador.client.util.extension.invoicesProcess.datachoosers.SuplierName()
                .getDataChooserResult(0, 10, null, null, sap(""), null), "supplier_name"));
        assertEquals(2, new com.valdador.client.util.extension.invoicesProcess.datachoosers.SuplierName().getDataChooserResultSize(null, null));
    }

    @Test
    public void investmentOrderGivesItsSampleOrder() {
        // No stored query is set up; the chooser is expected to return the single row io.
        assertEquals(Arrays.asList("io"), column(new InvestmentOrder().getDataChooserResult(0, 10, null, null, sap(""), null), "investment_order"));
    }

    @Test
    public void poLineItemGivesItsSampleLine() {
        // No stored query is set up; the single row's net_amount is 20.
        assertEquals(Arrays.asList("20"), column(new PoLineItem().getDataChooserResult(0, 10, null, null, sap(""), null), "net_amount"));
    }

    @Test
    public void poMaterialNumberGivesItsSampleNumber() {
        // No stored query is set up; the single row's number is 234.
        assertEquals(Arrays.asList("234"), column(new PoMaterialNumber().getDataChooserResult(0, 10, null, null, sap(""), null), "number"));
    }

    @Test
    public void poVatCodesAreReadInTheCompanysLanguage() throws Exception {
        // The PO variant replaces the VAT Code query; the finally block puts VAT_INVOICE back so
        // later tests read the default whatever happens here.
        db.sql("delete from pm_cust_queries where name = 'VAT Code'");
        db.query("VAT Code", VAT_PO);
        try {
            Map<String, String> criteria = sap("a");
            // A20 is the de row and A10 the en row, so the expected A20 shows that :spras follows
            // company at rather than the user language EN.
            criteria.put("company_code", "at");
            assertEquals(Arrays.asList("A20"), column(new PoVatCode().getDataChooserResult(0, 10, null, null, criteria, null), "vat_code"));
        } finally {
            db.sql("delete from pm_cust_queries where name = 'VAT Code'");
            db.query("VAT Code", VAT_INVOICE);
        }
    }

    @Test
    public void vatCodesCarryTheVatOfTheNetAmount() {
        Map<String, String> criteria = sap("");
        // VAT amount is net times rate over 100, rounded to two places: 150.55 × 23 / 100 =
        // 34.6265, giving 34.63, and 150.55 × 8 / 100 = 12.044, giving 12.04.
        criteria.put("net_amount", "150.55");
        List<Map<String, Object>> rows = new VatCode().getDataChooserResult(0, 10, null, null, criteria, null);
        assertEquals(Arrays.asList("V23", "V8"), column(rows, "vat_code"));
        assertEquals(Arrays.asList(34.63, 12.04), column(rows, "vat_amount"));
    }

    /** The form's values of a Polish SAP company (1000, user language EN) and the typed text. */
    private static Map<String, String> sap(String typed) {
        // A fresh mutable map each time, so tests can add or override keys.
        Map<String, String> criteria = new HashMap<>();
        criteria.put(Q, typed);
        criteria.put("sap_country", "YES");
        criteria.put("company_code", "1000");
        criteria.put("country_symbol", "PL");
        criteria.put("userLanguage", "EN");
        // sTaskUserName is the only criteria value matching the conditions row, so it must be what
        // is bound to :userlogin.
        criteria.put("sTaskUserName", "jan");
        criteria.put("activityDefId", "request");
        criteria.put("activityId", "request");
        return criteria;
    }

    /**
     * Rows without the key give null entries, so a missing or renamed column shows up as nulls in
     * the list.
     */
    private static List<Object> column(List<? extends Map<String, ?>> rows, String name) {
        List<Object> values = new ArrayList<>();
        for (Map<String, ?> row : rows) {
            values.add(row.get(name));
        }
        return values;
    }

    /**
     * getProcessId returns the id; every other call reads its first argument as a key in the index
     * map of request number and net value.
     */
    private static Process process(String id, String number) {
        Map<String, Object> indexes = new HashMap<>();
        indexes.put("purchase_requsition_no", number);
        indexes.put("total_net_value", 100.0);
        return (Process) Proxy.newProxyInstance(Process.class.getClassLoader(), new Class<?>[] { Process.class },
                (p, m, args) -> m.getName().equals("getProcessId") ? id : indexes.get(args[0]));
    }
}
