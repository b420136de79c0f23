/*
 * Picks the writer that puts a Java value into a cell, chosen by the value's class. One shared
 * instance, created on first use, scans this package for ResolvableValueWriter types, creates one
 * of each and orders them by priority. resolve returns the first writer that accepts the class.
 */
package com.valdador.cuf.io.office.model.writer;

import com.valdador.cuf.exception.CUFServiceException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.reflections.Reflections;

public class ValueWriterResolver {

    private static ValueWriterResolver instance;
    private List<ResolvableValueWriter> writers = new ArrayList<>();

    private ValueWriterResolver() {
        Reflections reflections = new Reflections(ValueWriterResolver.class.getPackage().getName());
        Set<Class<? extends ResolvableValueWriter>> subTypes = reflections.getSubTypesOf(ResolvableValueWriter.class);
        for (Class<? extends ResolvableValueWriter> type : subTypes) {
            try {
                // Each writer must have a public no-argument constructor. A single failure aborts
                // construction and leaves the instance unset.
                writers.add(type.newInstance());
            } catch (Exception e) {
                throw new CUFServiceException("Can't create class: " + type, e);
            }
        }
        // highest priority first
        Collections.sort(writers, new Comparator<ResolvableValueWriter>() {

            @Override
            public int compare(ResolvableValueWriter r1, ResolvableValueWriter r2) {
                // With NumericValueWriter at 9 and BooleanValueWriter at 8, compare gives 8 - 9 =
                // -1, so the numeric writer is tried first.
                return r2.getPriority() - r1.getPriority();
            }
        });
    }

    public static synchronized ValueWriterResolver getInstance() {
        // Synchronised, so concurrent first calls share a single fully built instance.
        if (instance == null) {
            instance = new ValueWriterResolver();
        }
        return instance;
    }

    public ValueWriter resolve(Class<?> type) {
        for (ResolvableValueWriter writer : writers) {
            if (writer.canResolveValue(type)) {
                return writer;
            }
        }
        throw new CUFServiceException("Not supported cell type: " + type);
    }

}
