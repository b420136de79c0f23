/*
 * Adds what the resolver needs to choose a reader: whether it accepts a cell, and its rank.
 */
package com.valdador.cuf.io.office.model.reader;

import org.apache.poi.ss.usermodel.Cell;

public interface ResolvableValueReader extends ValueReader {

    boolean canResolveValue(int cellType, Cell cell);

    int getPriority();

}
