/*
 * Holds one nullable target id, with Lombok-generated accessors and constructor.
 */
package com.valdador.pwfl.web.controller.api.certificates.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class CheckLDAPCertificatesDto {
    private Long targetId;
}
