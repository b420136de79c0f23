/*
 * Lombok @Data bean describing one document check: a document class, the required count (default
 * 1), a comparison type (default EQCondition) and a file-name regex.
 */
package com.valdador.cuf.archive.verification.model;

import com.valdador.cuf.archive.verification.ConditionType;
import com.valdador.cuf.archive.verification.internal.condition.EQCondition;

import lombok.Data;

@Data
public class VerificationCondition {

    private String documentClassName;
    private Long documentClassId;
    private Integer documentCount = 1;
    private ConditionType conditionType = new EQCondition();
    private String fileNameRegExp;

}
