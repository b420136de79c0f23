/*
 * Immutable pair of a group-acceptance flag and its message text.
 */
package com.valdador.pwfl.web.dto.workflow.search;

import lombok.Value;

@Value
public class GroupAcceptanceContextDto {
    boolean isGroupAcceptance;
    String message;
}
