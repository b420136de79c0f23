package com.valdador.pwfl.form.dto.documents;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A document class that the user may use, with its name and description in the user's language. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DocumentClassDto {
	private Long id;
	private String name;
	private String description;
}
