/*
 * Condition met only when the found count is strictly below the required count, e.g. 1 against 2
 * passes and 2 against 2 fails.
 */
package com.valdador.cuf.archive.verification.internal.condition;

import com.valdador.cuf.archive.verification.ConditionType;

/**
 * <p>
 * Klasa definiuje warunek: mniej niż
 * </p>
 *
 */
public class LTCondition implements ConditionType {

    public LTCondition() {
    }

    @Override
    public boolean checkCondition(int actualDocumentCount, int expectedDocumentCount) {
        return actualDocumentCount < expectedDocumentCount;
    }

    @Override
    public Object getText() {
        return "mniej niż";
    }
}
