/*
 * Sorts objects by one named property for a screen's sort column. compare reads both values
 * through read, which tries a function registered with withSupport first, then a bean getter, then
 * a no-argument method of that name, then the field. compareValues puts nulls first and otherwise
 * falls back to comparing text, and DESC negates the outcome. The with methods change this
 * instance and return it, so they must be set before sorting starts.
 */
package com.valdador.pwfl.util;

import com.valdador.pwfl.search.SortDirection;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.springframework.beans.BeanUtils;
import org.springframework.util.ReflectionUtils;

/**
 * Orders objects of one class by one of their properties (read by its getter, a record's accessor
 * or the field), as a sort column of a screen names it. Values that are Comparable compare
 * naturally, other values by their text; nulls come first. With ignore case, texts compare without
 * regard to case. A name given to withSupport is read by its function instead.
 */
public class DtoComparator<T> implements Comparator<T> {

    private final Class<T> type;
    private final String property;
    private final SortDirection direction;
    private final Map<String, Function<? super T, ?>> supports = new HashMap<>();
    private boolean ignoreCase;

    private DtoComparator(Class<T> type, String property, SortDirection direction) {
        this.type = type;
        this.property = property;
        this.direction = direction == null ? SortDirection.ASC : direction;
    }

    public static <T> DtoComparator<T> of(Class<T> type, String property, SortDirection direction) {
        return new DtoComparator<>(type, property, direction);
    }

    public DtoComparator<T> withIgnoreCase(boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
        return this;
    }

    public DtoComparator<T> withSupport(String property, Function<? super T, ?> reader) {
        supports.put(property, reader);
        return this;
    }

    @Override
    public int compare(T a, T b) {
        int result = compareValues(read(a), read(b));
        // Negating the result also moves nulls to the end for DESC.
        return direction == SortDirection.DESC ? -result : result;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private int compareValues(Object x, Object y) {
        if (x == y) {
            return 0;
        }
        if (x == null) {
            return -1;
        }
        if (y == null) {
            return 1;
        }
        // Text comparison covers strings, values that are not Comparable and values of different
        // classes; for example, Integer 10 against Long 9 compares "10" with "9", so 10 sorts
        // first.
        if (x instanceof String || !(x instanceof Comparable) || x.getClass() != y.getClass()) {
            String sx = x.toString();
            String sy = y.toString();
            return ignoreCase ? sx.compareToIgnoreCase(sy) : sx.compareTo(sy);
        }
        return ((Comparable) x).compareTo(y);
    }

    private Object read(T object) {
        // A null object reads as null and sorts first when ascending; with no property name every
        // value is null and all of them compare equal.
        if (object == null || property == null) {
            return null;
        }
        Function<? super T, ?> support = supports.get(property);
        if (support != null) {
            return support.apply(object);
        }
        PropertyDescriptor descriptor = BeanUtils.getPropertyDescriptor(type, property);
        Method reader = descriptor != null ? descriptor.getReadMethod() : null;
        if (reader == null) {
            // A method named exactly like the property, such as a record's accessor name(), is
            // used when there is no bean getter.
            reader = ReflectionUtils.findMethod(type, property);
        }
        if (reader != null) {
            ReflectionUtils.makeAccessible(reader);
            return ReflectionUtils.invokeMethod(reader, object);
        }
        Field field = ReflectionUtils.findField(type, property);
        if (field == null) {
            // A name that matches no support, reader or field is the caller's error, and it stops
            // the sort.
            throw new IllegalArgumentException("No property " + property + " in " + type.getName());
        }
        ReflectionUtils.makeAccessible(field);
        return ReflectionUtils.getField(field, object);
    }
}
