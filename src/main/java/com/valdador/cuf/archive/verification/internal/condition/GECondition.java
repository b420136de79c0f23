/*
 * Condition met when the found count is at least the required count, e.g. 2 against 2 passes and 1
 * against 2 fails.
 */
package com.valdador.cuf.archive.verification.internal.condition;

import com.valdador.cuf.archive.verification.ConditionType;

/**
 * <p>
 * Klasa definiuje warunek: co najmniej
 * </p>
 *
 */
public class GECondition implements ConditionType {

    @Override
    public boolean checkCondition(int actualDocumentCount, int expectedDocumentCount) {
        return actualDocumentCount >= expectedDocumentCount;
    }

    @Override
    public Object getText() {
        return "co najmniej";
    }
}
