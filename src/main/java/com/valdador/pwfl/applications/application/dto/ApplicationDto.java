/*
 * Carries an application's id, name and description; Lombok generates its accessors, equality and
 * both constructors.
 */
package com.valdador.pwfl.applications.application.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ApplicationDto {
    private Long id;
    private String name;
    private String description;
}
