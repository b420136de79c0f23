/*
 * Carries a field definition's six values to and from the service; Lombok makes accessors,
 * equality and both constructors.
 */
package com.valdador.pwfl.applications.appfield.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ApplicationFieldDefinitionDto {
    private Long id;
    private Long appObjectId;
    private String name;
    private String label;
    private String type;
    private boolean required;
}
