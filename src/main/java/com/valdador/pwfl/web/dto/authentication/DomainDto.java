package com.valdador.pwfl.web.dto.authentication;

import com.valdador.pwfl.administration.user.Domain;

/**
 * A domain offered at login: its id (null for the program's own user base) and its name. Only
 * these two leave the server; the domain's connection settings and password do not.
 */
public class DomainDto {

	private Long id;
	private String name;

	public DomainDto(String name) {
		this.name = name;
	}

	public DomainDto(Domain domain) {
		this.id = domain.getId();
		this.name = domain.getDomainName();
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
