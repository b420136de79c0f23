/*
 * Defines how a verification condition compares the number of matching documents found with the
 * number required, and the phrase that describes it in failure messages. Jackson picks the
 * concrete implementation from the JSON property named type, whose value must be one of the six
 * symbolic names listed below.
 */
package com.valdador.cuf.archive.verification;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.valdador.cuf.archive.verification.internal.condition.EQCondition;
import com.valdador.cuf.archive.verification.internal.condition.GECondition;
import com.valdador.cuf.archive.verification.internal.condition.GTCondition;
import com.valdador.cuf.archive.verification.internal.condition.LECondition;
import com.valdador.cuf.archive.verification.internal.condition.LTCondition;
import com.valdador.cuf.archive.verification.internal.condition.NOTEQCondition;

/**
 * <p>
 * Interfejs ConditionType ma za zadanie definicje warunku weryfikacji.
 * </p>
 *
 * @see VerificationCondition
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "type")

@JsonSubTypes({
        @JsonSubTypes.Type(value=EQCondition.class, name="="),
        @JsonSubTypes.Type(value=NOTEQCondition.class, name="!="),
        @JsonSubTypes.Type(value=GTCondition.class, name="<"),
        @JsonSubTypes.Type(value=GECondition.class, name="<="),
        @JsonSubTypes.Type(value=LTCondition.class, name=">"),
        @JsonSubTypes.Type(value=LECondition.class, name=">=")
})
public interface ConditionType {

    // Takes the distinct-file count found first and the configured count second; true means the
    // condition is met.
    boolean checkCondition(int actualDocumentCount, int expectedDocumentCount);

    // Returns the wording placed just before the required count in the failure message built by
    // DocumentVerifierImpl.
    Object getText();
}
