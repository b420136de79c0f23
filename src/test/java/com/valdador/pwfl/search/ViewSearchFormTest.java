/*
 * Two tests cover the view's search form. The first maps four view variables through
 * ViewVariablesToSearchModelMapper. It checks which variable becomes the process definition id and
 * how the others become typed search variables. The second caches a Base64-encoded JSON form under
 * a search id in one mock request's session, then reads it back through the request bound to the
 * thread. It then binds a fresh request and finds no form, although the first session still holds
 * the entry.
 */
package com.valdador.pwfl.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.database.AdvanceSearchVariableTable;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.web.support.form.cache.SearchFormCache;
import com.valdador.pwfl.web.support.form.cache.SearchFormCachedItem;
import com.valdador.pwfl.web.support.form.cache.SearchResultActions;

/**
 * The search form of a view as AdvanceProcessSearchViewAction builds it from the view's variables and
 * caches it in the session, and reads it back for the process rights check.
 */
public class ViewSearchFormTest {

    @After
    public void unbind() {
        // Clears the request bound to the thread, so the next test starts with none bound.
        RequestContextHolder.resetRequestAttributes();
    }

    private static AdvanceSearchVariableTable variable(String name, String value, String position, String active) {
        AdvanceSearchVariableTable v = new AdvanceSearchVariableTable();
        v.setName(name);
        v.setValue(value);
        v.setPosition(position);
        v.setActive(active);
        return v;
    }

    @Test
    public void theProcessDefinitionVariableNamesTheSearchedProcessAndIsNoColumn() {
        SearchFormModelDto model = new ViewVariablesToSearchModelMapper().map(Arrays.asList(
                variable("procDefId", " invoices#1#invoice ", null, null),
                variable("procName", "", "1", "true"),
                variable("amount", "100", "x", "false"),
                variable("extra-sum", null, "3", "true")));

        // The spaces around the procDefId value are trimmed.
        assertEquals("invoices#1#invoice", model.getProcessVariablesSearchModel().getProcessDefinitionId());
        // Four variables in, three out: procDefId is consumed as the definition id and yields no
        // column.
        assertEquals(3, model.getProcessVariablesSearchModel().getVariables().size());
        SearchFormModelDto.SearchVariable amount = model.getProcessVariablesSearchModel().getVariables().get(1);
        assertEquals("process", amount.getType());
        // Position "x" is not a number and comes out as null.
        assertEquals(null, amount.getPosition());
        // Active "false" comes out as false.
        assertFalse(amount.isActive());
        // The input order is kept: procName comes out standard, amount process and extra-sum
        // extra.
        assertEquals("standard", model.getProcessVariablesSearchModel().getVariables().get(0).getType());
        assertEquals("extra", model.getProcessVariablesSearchModel().getVariables().get(2).getType());
    }

    @Test
    public void aCachedFormIsReadBackOnlyInTheSessionThatCachedIt() throws Exception {
        SearchFormModelDto model = new SearchFormModelDto();
        model.getProcessVariablesSearchModel().setProcessDefinitionId("proc_a");
        // The cached form is Base64 of the model's JSON, which the cache reads back into a model.
        String encoded = Base64.getEncoder().encodeToString(
                new ObjectMapper().writeValueAsString(model).getBytes(StandardCharsets.UTF_8));
        SearchFormCache cache = new SearchFormCache();

        MockHttpServletRequest request = new MockHttpServletRequest();
        // Binds this request to the thread, since the lookup below takes no session and finds the
        // session through this binding.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        cache.cacheSearchForm(request.getSession(), "search-1",
                new SearchFormCachedItem(encoded, Collections.emptyList(), new SearchResultActions(true, false, false)));
        assertEquals("proc_a", cache.getSearchFormFromCache("search-1").get()
                .getProcessVariablesSearchModel().getProcessDefinitionId());
        // An id that was never cached gives an empty Optional.
        assertFalse(cache.getSearchFormFromCache("search-2").isPresent());

        // A new request brings a different session, so the same id is no longer found.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
        assertFalse(cache.getSearchFormFromCache("search-1").isPresent());
        // The first session's cache still holds the entry.
        assertTrue(cache.getCache(request.getSession()).asMap().containsKey("search-1"));
    }
}
