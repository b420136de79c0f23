/*
 * Condition met when the found count does not exceed the required count, e.g. 2 against 2 passes
 * and 3 against 2 fails.
 */
package com.valdador.cuf.archive.verification.internal.condition;

import com.valdador.cuf.archive.verification.ConditionType;

/**
 * <p>
 * Klasa definiuje warunek: co najwyżej
 * </p>
 *
 */
public class LECondition implements ConditionType {

    @Override
    public boolean checkCondition(int actualDocumentCount, int expectedDocumentCount) {
        return actualDocumentCount <= expectedDocumentCount;
    }

    @Override
    public Object getText() {
        return "co najwyżej";
    }
}
