/*
 * Wraps a single UUID in a mutable holder with Lombok accessors and constructor.
 */
package com.valdador.pwfl.web.controller.api.certificates.dto;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class ImportCertificateDto {
	private UUID uuid;
}
