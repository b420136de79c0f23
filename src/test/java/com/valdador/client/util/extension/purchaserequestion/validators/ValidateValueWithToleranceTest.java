/*
 * Passes accepted and new totals to the tolerance validator as strings and counts the global
 * errors. The SQL finder is proxied to return one configuration row with a tolerance amount of 100
 * and a tolerance of 5 percent. Every finder query is kept, so the test can check when
 * configuration is read and with which company code.
 */
package com.valdador.client.util.extension.purchaserequestion.validators;

import static org.junit.Assert.assertEquals;

import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.TestBeans;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The purchase request's value check before the order: a value above the accepted one passes only
 * when the rise stays within both the company's tolerance amount and its tolerance percent
 * (pr_countryconfig).
 */
public class ValidateValueWithToleranceTest {

    private TestBeans beans;
    /**
     * Every single-argument find call, in order.
     */
    private final List<SQLBuilder> queries = new ArrayList<>();

    @Before
    public void setUp() {
        Map<String, Object> config = new HashMap<>();
        config.put("tolerance_value", 100.0);
        // Both limits apply: a rise must stay within 100 and within 5 percent of the accepted
        // value.
        config.put("tolerance_percent", 5);
        SQLFinder finder = (SQLFinder) Proxy.newProxyInstance(SQLFinder.class.getClassLoader(),
                new Class<?>[] { SQLFinder.class }, (proxy, method, args) -> {
                    if (method.getName().equals("find") && args.length == 1) {
                        queries.add((SQLBuilder) args[0]);
                        return Collections.singletonList(config);
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
        beans = TestBeans.install("sqlFinder", finder);
    }

    @After
    public void tearDown() {
        beans.close();
    }

    @Test
    public void aRisePassesOnlyWithinTheToleranceAmountAndPercent() {
        // 900 is below 1000, so there is no rise to tolerate and no configuration is read.
        assertEquals(0, errors("1000", "900"));
        assertEquals("no configuration is read when the value did not rise", 0, queries.size());
        // A rise of 40 is within 100 and is 4 percent, within 5, so there is no error.
        assertEquals(0, errors("1000", "1040"));
        // A rise of 90 is within the amount but is 9 percent, over 5, so there is one error.
        assertEquals(1, errors("1000", "1090"));
        // A rise of 200 breaks both limits yet still gives a single error.
        assertEquals(1, errors("1000", "1200"));
        // One query per rising case makes three in all, each carrying the company code.
        assertEquals(3, queries.size());
        assertEquals("PL01", queries.get(0).getParameters().get("companycode"));
    }

    /**
     * Passes no first argument plus the three named custom parameters, and counts only global
     * errors.
     */
    private static int errors(String accepted, String total) {
        ValidationErrors errors = new ValidationErrors();
        new ValidateValueWithTolerance().validate(null, errors, new CustomParameter("accepted", accepted),
                new CustomParameter("total", total), new CustomParameter("company", "PL01"));
        return errors.getGlobalErrors().size();
    }
}
