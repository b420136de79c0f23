/*
 * Checks that Paginator cuts a page by offset and limit while reporting the size of the whole
 * list. It also checks that DtoComparator orders beans by a named property, descending and
 * ignoring case, with null values placed last.
 */
package com.valdador.pwfl.util;

import static org.junit.Assert.assertEquals;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PaginatorAndDtoComparatorTest {

    public static class Row {
        private final String name;

        Row(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    @Test
    public void pageIsCutFromTheOffsetAndCountsTheWholeList() {
        List<Integer> all = Arrays.asList(1, 2, 3, 4, 5);
        // Offset 3 skips 1, 2 and 3, and limit 10 is more than the two left, so the page is [4, 5]
        // while the total stays 5.
        CountedResult<Integer> page = Paginator.forAll(all).viewPageByOffset(3, 10);
        assertEquals(5, page.getTotal());
        assertEquals(Arrays.asList(4, 5), page.getData());
        // A null offset and a null limit give back the whole list.
        assertEquals(all, Paginator.forAll(all).viewPageByOffset(null, null).getData());
    }

    @Test
    public void sortsByPropertyDescendingIgnoringCaseWithNullsLast() {
        List<Row> rows = new ArrayList<>(Arrays.asList(new Row("beta"), new Row(null), new Row("Alpha"), new Row("Gamma")));
        // Ignoring case, descending order is Gamma, beta, Alpha, and the null name sorts after
        // them even though the order is reversed.
        rows.sort(DtoComparator.of(Row.class, "name", SortDirection.DESC).withIgnoreCase(true));
        assertEquals("Gamma", rows.get(0).getName());
        assertEquals("beta", rows.get(1).getName());
        assertEquals("Alpha", rows.get(2).getName());
        assertEquals(null, rows.get(3).getName());
    }
}
