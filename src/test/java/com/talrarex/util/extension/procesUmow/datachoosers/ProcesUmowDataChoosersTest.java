package com.talrarex.util.extension.procesUmow.datachoosers;

import static org.junit.Assert.assertEquals;

import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.util.TestBeans;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
        alfaSales.setHigherOrganizationalUnit(alfa);
        OrganizationalUnit beta = new OrganizationalUnit("Beta S.A.", "BT");
        User anna = new User("anowak", "Anna", "Nowak", "anna@example.com");
        User jan = new User("jkowalski", "Jan", "Kowalski", "jan@example.com");

        beans = TestBeans.install(
                "ouFinder", finder(OrganizationalUnitFinder.class, Arrays.asList(alfa, alfaSales, beta)),
                "userFinder", finder(UserFinder.class, Arrays.asList(anna, jan)));
    }

    @After
    public void tearDown() {
        beans.close();
    }

    @Test
    public void companiesAreTheTopUnitsMatchingNameOrSymbolIgnoringCase() {
        List<HashMap<String, String>> rows = new DC_Spolka().getDataChooserResult(0, 10, null, null, query("alf"), null);
        assertEquals(1, rows.size());
        assertEquals("Alfa Sp. z o.o.", rows.get(0).get("spolka"));
        assertEquals("ALF", rows.get(0).get("symbol_spolki"));

        assertEquals(1, new DC_Spolka().getDataChooserResult(0, 10, null, null, query("bt"), null).size());
    }

    @Test
    public void reviewersMatchFullNameOrLoginCaseSensitively() {
        List<HashMap<String, String>> rows = new DC_OsobaOpiniujaca().getDataChooserResult(0, 10, null, null, query("kowal"), null);
        assertEquals(1, rows.size());
        assertEquals("jkowalski", rows.get(0).get("osoba_opiniujaca_login"));
        assertEquals(jansFullName(), rows.get(0).get("osoba_opiniujaca"));

        assertEquals(0, new DC_OsobaOpiniujaca().getDataChooserResult(0, 10, null, null, query("NOWAK"), null).size());
        assertEquals(2, new DC_OsobaOpiniujaca().getDataChooserResult(0, 10, null, null, query(""), null).size());
    }

    private static String jansFullName() {
        return new User("jkowalski", "Jan", "Kowalski", "jan@example.com").getFullName();
    }

    private static Map<String, String> query(String text) {
        Map<String, String> criteria = new HashMap<>();
        criteria.put("GetDataChooserContentServlet_parameter_query", text);
        return criteria;
    }

    /** A finder whose getAll gives the list; other calls are not used by these choosers. */
    private static <T> T finder(Class<T> type, List<?> all) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            if (method.getName().equals("getAll")) {
                return new ArrayList<>(all);
            }
            throw new UnsupportedOperationException(method.getName());
        }));
    }
}
