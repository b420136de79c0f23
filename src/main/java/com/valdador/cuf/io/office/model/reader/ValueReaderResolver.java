/*
 * Chooses the reader for a cell from the ResolvableValueReader implementations that a classpath
 * scan finds in this package. One shared instance builds and ranks these readers once. resolve
 * then returns the first one, in descending priority, that accepts the cell.
 */
package com.valdador.cuf.io.office.model.reader;

import com.valdador.cuf.exception.CUFServiceException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.reflections.Reflections;

public class ValueReaderResolver {

    private static ValueReaderResolver instance;
    private List<ResolvableValueReader> readers = new ArrayList<>();

    private ValueReaderResolver() {
        Reflections reflections = new Reflections(ValueReaderResolver.class.getPackage().getName());
        Set<Class<? extends ResolvableValueReader>> subTypes = reflections.getSubTypesOf(ResolvableValueReader.class);

        for (Class<? extends ResolvableValueReader> type : subTypes) {
            try {
                // Each implementation needs a public no-argument constructor, and any failure here
                // stops the resolver from being built.
                readers.add(type.newInstance());
            } catch (Exception e) {
                throw new CUFServiceException("Can't create class: " + type, e);
            }
        }

        // Highest priority first
        Collections.sort(readers, new Comparator<ResolvableValueReader>() {
            @Override
            public int compare(ResolvableValueReader r1, ResolvableValueReader r2) {
                // Priorities are small enough that subtraction cannot overflow; for example, date
                // 10 lands before numeric 9.
                return r2.getPriority() - r1.getPriority();
            }
        });
    }

    /**
     * Lazy creation is synchronized, so concurrent first calls share a single fully built instance.
     */
    public static synchronized ValueReaderResolver getInstance() {
        if (instance == null) {
            instance = new ValueReaderResolver();
        }
        return instance;
    }

    public ValueReader resolve(int cellType, Cell cell) {
        for (ResolvableValueReader reader : readers) {
            if (reader.canResolveValue(cellType, cell)) {
                return reader;
            }
        }
        // Reached only when no reader accepts the cell. Because the string reader accepts every
        // cell, this happens only if that reader was not found by the scan.
        throw new CUFServiceException("Not supportet cell type: " + cellType + " cell: " + cell);
    }
}
