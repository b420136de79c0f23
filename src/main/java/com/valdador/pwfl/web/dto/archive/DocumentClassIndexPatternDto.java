/*
 * Value object for one pattern, its replacement text and a regex flag, with a Lombok builder,
 * accessors, and equality over all four fields.
 */
package com.valdador.pwfl.web.dto.archive;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@EqualsAndHashCode
@ToString
public class DocumentClassIndexPatternDto {

	private Long id;
	private String pattern;
	private String replace;
	private Boolean isRegex;
	
}
