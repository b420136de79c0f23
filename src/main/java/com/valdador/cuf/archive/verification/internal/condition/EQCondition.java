/*
 * Condition met only when the found count equals the required count, e.g. 2 against 2 passes and 3
 * against 2 fails.
 */
package com.valdador.cuf.archive.verification.internal.condition;

import com.valdador.cuf.archive.verification.ConditionType;

/**
 * <p>
 * Klasa definiuje warunek: dokładnie
 * </p>
 *
 */
public class EQCondition implements ConditionType {

    @Override
    public boolean checkCondition(int actualDocumentCount, int expectedDocumentCount) {
        return actualDocumentCount == expectedDocumentCount;
    }

    @Override
    public Object getText() {
        return "dokładnie";
    }
}
