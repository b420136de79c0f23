/*
 * Picks the cell reader for a spreadsheet cell. One shared instance, built on first use, scans
 * this package for every ResolvableValueReader, creates one of each and keeps them sorted by
 * priority. resolve then returns the first reader that accepts the given cell type and cell.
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
    /**
     * Filled once in the constructor and only read afterwards. Readers of equal priority keep the
     * order the scan returned them in, since Collections.sort is stable.
     */
    private List<ResolvableValueReader> readers = new ArrayList<>();

    private ValueReaderResolver() {
        Reflections reflections = new Reflections(ValueReaderResolver.class.getPackage().getName());
        Set<Class<? extends ResolvableValueReader>> subTypes = reflections.getSubTypesOf(ResolvableValueReader.class);
        for (Class<? extends ResolvableValueReader> type : subTypes) {
            try {
                // Each reader needs a public no-argument constructor. Any failure aborts the whole
                // scan, so getInstance throws, the instance stays unset, and a later call tries
                // again.
                readers.add(type.newInstance());
            } catch (Exception e) {
                throw new CUFServiceException("Can't create class: " + type, e);
            }
        }
        // highest priority first
        Collections.sort(readers, new Comparator<ResolvableValueReader>() {

            @Override
            public int compare(ResolvableValueReader r1, ResolvableValueReader r2) {
                return r2.getPriority() - r1.getPriority();
            }
        });
    }

    public static synchronized ValueReaderResolver getInstance() {
        // Lazy initialisation, synchronised so that only one instance is built and scanned.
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
        throw new CUFServiceException("Not supportet cell type: " + cellType + " cell: " + cell);
    }

}
