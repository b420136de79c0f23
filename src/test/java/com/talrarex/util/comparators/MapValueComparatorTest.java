/*
 * Checks that MapValueComparator orders the keys of a TreeMap by the values they have in the given
 * map.
 */
package com.talrarex.util.comparators;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class MapValueComparatorTest {

    @Test
    public void usersAreListedByNameAndNamesakesAreKept() {
        Map<String, String> names = new HashMap<>();
        names.put("u3", "nowak Jan");
        names.put("u1", "Nowak Jan");
        names.put("u2", "Adamski Piotr");
        TreeMap<String, String> sorted = new TreeMap<>(new MapValueComparator(names));
        sorted.putAll(names);
        // Names that differ only in case are both kept, the upper-case one first; a comparator
        // returning 0 for them would make the TreeMap drop one key.
        assertEquals(Arrays.asList("u2", "u1", "u3"), Arrays.asList(sorted.keySet().toArray()));
    }
}
