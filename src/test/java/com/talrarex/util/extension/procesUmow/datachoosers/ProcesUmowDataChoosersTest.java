/*
 * Tests four data choosers of the contract process, passing the servlet's query key in the
 * criteria map. setUp builds one top unit with a linked sub-unit plus a second top unit, two
 * users, and a processService that names the company for process 7_pu. The finder proxies answer
 * only getAll and findByName; any other call throws, so the choosers must get by with those two
 * methods.
 */
package com.talrarex.util.extension.procesUmow.datachoosers;

import static org.junit.Assert.assertEquals;

import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.TestBeans;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The contract process's data choosers as the data-chooser servlet calls them: the query typed in
 * the chooser filters what the finders hold.
 */
public class ProcesUmowDataChoosersTest {

    private TestBeans beans;

    @Before
    public void setUp() {
        OrganizationalUnit alfa = new OrganizationalUnit("Alfa Sp. z o.o.", "ALF");
        OrganizationalUnit alfaSales = new OrganizationalUnit("Alfa sprzedaz", "ALF-S");
        // Linked in both directions, so the sub-unit is reachable from alfa's sub-units and
        // through its higher unit.
        alfaSales.setHigherOrganizationalUnit(alfa);
        alfa.getSubOus().add(alfaSales);
        OrganizationalUnit beta = new OrganizationalUnit("Beta S.A.", "BT");
        User anna = new User("anowak", "Anna", "Nowak", "anna@example.com");
        User jan = new User("jkowalski", "Jan", "Kowalski", "jan@example.com");

        beans = TestBeans.install(
                "ouFinder", finder(OrganizationalUnitFinder.class, Arrays.asList(alfa, alfaSales, beta)),
                "userFinder", finder(UserFinder.class, Arrays.asList(anna, jan)),
                "processService", Proxy.newProxyInstance(ProcessService.class.getClassLoader(), new Class<?>[] { ProcessService.class },
                        (proxy, method, args) -> Collections.<String, Object>singletonMap("spolka", "7_pu".equals(args[0]) ? "Alfa Sp. z o.o." : "Gamma")));
    }

    @After
    public void tearDown() {
        beans.close();
    }

    @Test
    public void companiesAreTheTopUnitsMatchingNameOrSymbolIgnoringCase() {
        // "alf" also matches "Alfa sprzedaz" and "ALF-S", but only alfa is a top unit, hence one
        // row.
        List<HashMap<String, String>> rows = new DC_Spolka().getDataChooserResult(0, 10, null, null, query("alf"), null);
        assertEquals(1, rows.size());
        assertEquals("Alfa Sp. z o.o.", rows.get(0).get("spolka"));
        assertEquals("ALF", rows.get(0).get("symbol_spolki"));

        // "bt" matches beta only through its symbol "BT", so the symbol is compared ignoring case.
        assertEquals(1, new DC_Spolka().getDataChooserResult(0, 10, null, null, query("bt"), null).size());
    }

    @Test
    public void reviewersMatchFullNameOrLoginCaseSensitively() {
        List<HashMap<String, String>> rows = new DC_OsobaOpiniujaca().getDataChooserResult(0, 10, null, null, query("kowal"), null);
        assertEquals(1, rows.size());
        assertEquals("jkowalski", rows.get(0).get("osoba_opiniujaca_login"));
        // Compared with User.getFullName, so the test does not depend on how that name is
        // formatted.
        assertEquals(jansFullName(), rows.get(0).get("osoba_opiniujaca"));

        // Neither "anowak" nor the full name holds "NOWAK" in upper case, so this chooser compares
        // case-sensitively. An empty query matches both users.
        assertEquals(0, new DC_OsobaOpiniujaca().getDataChooserResult(0, 10, null, null, query("NOWAK"), null).size());
        assertEquals(2, new DC_OsobaOpiniujaca().getDataChooserResult(0, 10, null, null, query(""), null).size());
    }

    @Test
    public void departmentsAreTheSubUnitsOfTheProcesssCompany() {
        // "x" occurs in no unit name, yet the sub-unit is returned, so here the rows depend on the
        // process's company and not on the query.
        Map<String, String> criteria = query("x");
        criteria.put("processId", "7_pu");
        List<HashMap<String, String>> rows = new DC_Dzial().getDataChooserResult(0, 10, null, null, criteria, null);
        assertEquals(1, rows.size());
        assertEquals("Alfa sprzedaz", rows.get(0).get("dzial"));

        criteria.put("processId", "8_pu");
        assertEquals(0, new DC_Dzial().getDataChooserResult(0, 10, null, null, criteria, null).size());
    }

    @Test
    public void theNipChooserOffersItsTwoContractors() {
        List<HashMap<String, String>> rows = new DC_NIP().getDataChooserResult(0, 10, null, null, query("NIP"), null);
        assertEquals(2, rows.size());
        assertEquals("NIPTEST1", rows.get(0).get("nip"));
        assertEquals("kontrahentTest2", rows.get(1).get("kontrahent"));
    }

    private static String jansFullName() {
        return new User("jkowalski", "Jan", "Kowalski", "jan@example.com").getFullName();
    }

    private static Map<String, String> query(String text) {
        Map<String, String> criteria = new HashMap<>();
        criteria.put("GetDataChooserContentServlet_parameter_query", text);
        return criteria;
    }

    /** A finder whose getAll gives the list (findByName those of that name); other calls are not used by these choosers. */
    private static <T> T finder(Class<T> type, List<?> all) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            if (method.getName().equals("getAll")) {
                return new ArrayList<>(all);
            }
            if (method.getName().equals("findByName")) {
                // Casts every element to OrganizationalUnit, so findByName works only on the unit
                // list.
                return all.stream().filter(ou -> ((OrganizationalUnit) ou).getName().equals(args[0])).collect(Collectors.toList());
            }
            throw new UnsupportedOperationException(method.getName());
        }));
    }
}
