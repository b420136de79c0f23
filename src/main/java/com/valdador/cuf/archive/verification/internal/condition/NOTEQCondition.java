/*
 * Condition met whenever the found count differs from the required count, e.g. 0 or 3 against 2
 * pass and 2 fails.
 */
package com.valdador.cuf.archive.verification.internal.condition;

import com.valdador.cuf.archive.verification.ConditionType;

/**
 * <p>
 * Klasa definiuje warunek: liczby różnej od
 * </p>
 *
 */
public class NOTEQCondition implements ConditionType {

    @Override
    public boolean checkCondition(int actualDocumentCount, int expectedDocumentCount) {
        return actualDocumentCount != expectedDocumentCount;
    }

    @Override
    public Object getText() {
        return "liczby różnej od";
    }
}
