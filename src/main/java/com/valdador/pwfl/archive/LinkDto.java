package com.valdador.pwfl.archive;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A link (set) of document classes without its indexes and connections. */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class LinkDto {

	private Long id;
	private String name;
	private String description;

	public static LinkDto fromEntity(Link link) {
		return new LinkDto(link.getId(), link.getName(), link.getDescription());
	}
}
