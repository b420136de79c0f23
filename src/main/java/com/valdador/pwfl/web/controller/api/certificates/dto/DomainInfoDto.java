/*
 * Pairs a primitive numeric id with a name, through Lombok accessors.
 */
package com.valdador.pwfl.web.controller.api.certificates.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class DomainInfoDto {
	private long id;
	private String name;	
}
