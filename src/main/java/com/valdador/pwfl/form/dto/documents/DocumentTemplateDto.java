package com.valdador.pwfl.form.dto.documents;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A document template defined for a process definition. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DocumentTemplateDto {
	private Long id;
	private String name;
}
