/*
 * Fills the test schema's virtual tables with small fixtures laid out in each chooser's own column
 * order. It also installs a user finder proxy over a fixed three-user list. Each test then asks a
 * chooser, through choose or directly, for its first page of rows using a filter and criteria.
 * Rows that hold logins come back with the matching user's first and last name. The last test goes
 * through the controller with MockMvc and expects the PK type the chooser gives.
 */
package com.talrarex.util.extension.procesfaktur;

import static org.junit.Assert.assertEquals;

import com.talrarex.database.hibernate.DatabaseVendor;
import com.talrarex.database.TestSchema;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.util.extension.procesfaktur.datachoosers.AcceptancePath_Department;
import com.talrarex.util.extension.procesfaktur.datachoosers.CodeB;
import com.talrarex.util.extension.procesfaktur.datachoosers.Consultant;
import com.talrarex.util.extension.procesfaktur.datachoosers.DivergenceBasis;
import com.talrarex.util.extension.procesfaktur.datachoosers.MerchantOrderNumber;
import com.talrarex.util.extension.procesfaktur.datachoosers.OrderNumber;
import com.talrarex.util.extension.procesfaktur.datachoosers.PkType;
import com.talrarex.util.extension.procesfaktur.datachoosers.SubstantivePerson;
import com.talrarex.util.form.datachooser.DataChooser;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.procesfaktur.InvoiceProcessController;
import com.valdador.pwfl.util.TestBeans;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

/**
 * The data choosers of the invoice process (proces faktur) that read the program's own data: virtual tables kept
 * by the administrators and the program's users. Each is called as the data chooser servlet calls it: the typed
 * filter and the form's values as criteria. Also the invoice process controller's answer built on one of them.
 */
public class ProcesFakturDataChoosersDBTest {

    private static final String SCHEMA = "test_procesfaktur_dc";

    /**
     * The first user is the administrator, whom the consultant chooser leaves out; the other two
     * own the fixture rows.
     */
    private static final List<User> USERS = Arrays.asList(new User("admin", "Admin", "Owner", null),
            new User("jkowalski", "Jan", "Kowalski", null), new User("anowak", "Anna", "Nowak", null));

    private static TestBeans beans;

    @BeforeClass
    public static void setUp() throws Exception {
        // The script creates the vt_tables, vt_columns and vt_values tables that vtable fills.
        TestSchema.create(SCHEMA, "src/main/resources/sql/50-virtualtables.sql");
        TestSchema.bindDataSource(SCHEMA);
        HibernateUtil.init(null, null, DatabaseVendor.PostgreSQL, null);
        // Each chooser's VCOLUMNS fixes the column order, so each array below lists its values in
        // that order.
        vtable("pf_sciezki_akceptacji_01", AcceptancePath_Department.VCOLUMNS,
                new String[] {"Finanse", "r", "d", "jkowalski", "a1", "a2", "a3", "ap", "ak"},
                new String[] {"Logistyka", "r", "d", "anowak", "a1", "a2", "a3", "ap", "ak"});
        vtable("pf_tabela_uprawnien_do_mpk_01", CodeB.VCOLUMNS, new String[] {"Finanse", "500", "Księgowość", "jkowalski"},
                new String[] {"Finanse", "501", "Kadry", "anowak"}, new String[] {"Logistyka", "600", "Magazyn", "jkowalski"});
        // Two rows belong to company 01 and one to 02, so both the filter and the company must
        // narrow the result.
        vtable("pf_podstawy_rozbieznosci", DivergenceBasis.VCOLUMNS, new String[] {"01", "Zła cena"}, new String[] {"01", "Zła ilość"},
                new String[] {"02", "Zła cena"});
        vtable("pf_typ_pk", PkType.VCOLUMNS, new String[] {"01", "Kosztowa", "Krajowa", "PK1"}, new String[] {"01", "Kosztowa", "Zagraniczna", "PK2"});
        UserFinder users = (UserFinder) Proxy.newProxyInstance(UserFinder.class.getClassLoader(), new Class<?>[] {UserFinder.class},
                (proxy, method, args) -> {
                    // Only these two lookups are answered; any other method throws
                    // UnsupportedOperationException with its name, so a new call shows up as a
                    // failing test.
                    if (method.getName().equals("getAll")) {
                        return USERS;
                    }
                    if (method.getName().equals("findByUserName")) {
                        return USERS.stream().filter(u -> u.getUserName().equals(args[0])).findFirst().orElse(null);
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
        beans = TestBeans.install("userFinder", users);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        if (beans != null) {
            beans.close();
        }
        TestSchema.drop(SCHEMA);
    }

    /**
     * Writes one vt_tables row with the row count, one vt_columns row per column at its index, and
     * one vt_values row per cell, so three rows of four columns give twelve values. The last
     * insert names no columns, so it relies on vt_values taking the table id, row index, column id
     * and value in that order.
     */
    private static void vtable(String id, String[] columns, String[]... rows) throws Exception {
        try (Connection c = DriverManager.getConnection(TestSchema.url(SCHEMA), TestSchema.USER, TestSchema.PASSWORD)) {
            try (PreparedStatement ps = c.prepareStatement("insert into vt_tables (id, row_count) values (?, ?)")) {
                ps.setString(1, id);
                ps.setInt(2, rows.length);
                ps.executeUpdate();
            }
            try (PreparedStatement ps = c.prepareStatement("insert into vt_columns (table_id, id, position) values (?, ?, ?)")) {
                for (int i = 0; i < columns.length; i++) {
                    ps.setString(1, id);
                    ps.setString(2, columns[i]);
                    ps.setInt(3, i);
                    ps.executeUpdate();
                }
            }
            try (PreparedStatement ps = c.prepareStatement("insert into vt_values values (?, ?, ?, ?)")) {
                for (int r = 0; r < rows.length; r++) {
                    for (int i = 0; i < columns.length; i++) {
                        ps.setString(1, id);
                        ps.setInt(2, r);
                        ps.setString(3, columns[i]);
                        ps.setString(4, rows[r][i]);
                        ps.executeUpdate();
                    }
                }
            }
        }
    }

    /**
     * Criteria come as name and value pairs, so an odd count throws; the filter goes under the
     * servlet's query key, and the first ten rows from offset 0 are requested.
     */
    private static List<Map<String, String>> choose(DataChooser chooser, String filter, String... criteria) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("GetDataChooserContentServlet_parameter_query", filter);
        for (int i = 0; i < criteria.length; i += 2) {
            map.put(criteria[i], criteria[i + 1]);
        }
        return chooser.getDataChooserResult(0, 10, null, null, map, new HashMap<String, String>());
    }

    @Test
    public void acceptancePathsOfTheCompanyWithTheSubstantivePersonsName() {
        // Only one of the two department rows matches "fin"; its login comes back as that user's
        // full name from USERS.
        List<Map<String, String>> rows = choose(new AcceptancePath_Department(), "fin", "symbol_spolki", "01");
        assertEquals(1, rows.size());
        assertEquals("Jan Kowalski", rows.get(0).get("osoba_merytoryczna"));
    }

    @Test
    public void codeBOffersTheMpkOfTheDepartmentThatTheUserManages() {
        // Of the three MPK rows, only 500 is both in department Finanse and owned by the task
        // user: 501 has another owner, and 600 another department.
        List<Map<String, String>> rows = choose(new CodeB(), "", "symbol_spolki", "01", "sTaskUserName", "jkowalski",
                "sciezka_akceptacjidzial", "Finanse");
        assertEquals(1, rows.size());
        assertEquals("500", rows.get(0).get("mpk"));
        assertEquals("Jan Kowalski", rows.get(0).get("wlasciciel_mpk"));
    }

    @Test
    public void divergenceBasesOfTheCompanyMatchingTheFilter() {
        // "cen" matches the price basis and not the quantity one, and the company 02 row with the
        // same text is left out.
        List<Map<String, String>> rows = choose(new DivergenceBasis(), "cen", "symbol_spolki", "01");
        assertEquals(1, rows.size());
        assertEquals("Zła cena", rows.get(0).get("podstawa_rozbieznosci"));
    }

    @Test
    public void pkTypeOfTheInvoiceKindAndType() {
        // The two fixture rows differ only in type, so Zagraniczna selects PK2.
        List<Map<String, String>> rows = choose(new PkType(), "", "symbol_spolki", "01", "rodzaj_faktury", "Kosztowa",
                "typ_faktury", "Zagraniczna");
        assertEquals(1, rows.size());
        assertEquals("PK2", rows.get(0).get("typ_pk"));
    }

    /** The servlet asks for the rows, then for their total: another user's search in between does not change this user's total. */
    @Test
    public void pkTypeTotalIsTheCountOfItsOwnCriteria() {
        // This user's search gets its own map and chooser instance. The rows are read first, then
        // another instance searches company 02, and then this instance's total must still be one
        // for its own criteria.
        Map<String, String> mine = new HashMap<String, String>();
        mine.put("GetDataChooserContentServlet_parameter_query", "");
        mine.put("symbol_spolki", "01");
        mine.put("rodzaj_faktury", "Kosztowa");
        mine.put("typ_faktury", "Krajowa");
        PkType chooser = new PkType();
        assertEquals(1, chooser.getDataChooserResult(0, 10, null, null, mine, new HashMap<String, String>()).size());
        choose(new PkType(), "", "symbol_spolki", "02", "rodzaj_faktury", "Kosztowa", "typ_faktury", "Krajowa");
        assertEquals(1, chooser.getDataChooserResultSize(mine, new HashMap<String, String>()));
    }

    @Test
    public void substantivePersonOfTheDepartmentFoundByName() {
        List<Map<String, String>> rows = choose(new SubstantivePerson(), "kowal", "symbol_spolki", "01", "sciezka_akceptacjidzial", "Finanse");
        assertEquals(1, rows.size());
        assertEquals("jkowalski", rows.get(0).get("osoba_merytoryczna_login"));
        assertEquals("Jan Kowalski", rows.get(0).get("osoba_merytoryczna"));
    }

    @Test
    public void consultantsAreTheUsersMatchingLoginOrNameButNotTheAdministrator() {
        // "a" appears in all three logins, yet only the two non-administrators come back, in the
        // order getAll lists them.
        List<Map<String, String>> rows = choose(new Consultant(), "a");
        assertEquals(Arrays.asList("jkowalski", "anowak"), Arrays.asList(rows.get(0).get("konsultant_login"), rows.get(1).get("konsultant_login")));
        assertEquals(2, rows.size());
        // The upper-case filter still finds the surname, so the matching ignores case.
        assertEquals("Anna Nowak", choose(new Consultant(), "NOWAK").get(0).get("konsultant"));
    }

    @Test
    public void merchantOrderNumbersAreTheTwoSampleOrders() {
        // setUp fills no virtual table for these orders, yet two rows are expected.
        List<Map<String, String>> rows = choose(new MerchantOrderNumber(), "", "symbol_spolki", "01");
        assertEquals(2, rows.size());
        assertEquals("NrZlecHandl1", rows.get(0).get("nr_zlecenia_handlowego"));
    }

    @Test
    public void orderNumbersAreTheTwoSampleOrders() {
        List<Map<String, String>> rows = choose(new OrderNumber(), "", "symbol_spolki", "01");
        assertEquals(2, rows.size());
        assertEquals("NrZam2", rows.get(1).get("nr_zamowienia_t_zam"));
    }

    /** The invoice form asks the invoice process controller for the PK type, which the PK type chooser gives. */
    @Test
    public void invoiceProcessControllerAnswersThePkTypeOfTheInvoice() throws Exception {
        // A standalone setup runs just this controller; the parameters give company 01, kind
        // Kosztowa and type Krajowa, which is the fixture row with type PK1.
        MockMvc mvc = MockMvcBuilders.standaloneSetup(new InvoiceProcessController()).build();
        String json = mvc.perform(MockMvcRequestBuilders.get("/invoiceProcess/getPkType").param("companySymbol", "01")
                .param("invoiceKind", "Kosztowa").param("invoiceType", "Krajowa").accept(org.springframework.http.MediaType.APPLICATION_JSON)).andReturn().getResponse().getContentAsString();
        assertEquals("{\"pkType\":\"PK1\"}", json);
    }
}
