/*
 * Maps a DocumentClassIndex to its DocumentClassIndexDto, reducing the owning class to its id and
 * the type to its enum name, and filling in the translated name.
 */
package com.valdador.pwfl.web.support;

import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.web.dto.archive.DocumentClassIndexDto;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DocumentClassIndexMapper {

	@Autowired
	private DocumentClassService documentClassService;

	/** The index with its name in the user's language (its own translated name, else the translation service's). */
	public DocumentClassIndexDto toDocumentClassIndexDto(DocumentClassIndex index) {
		// A blank own translation (null, empty or whitespace) falls back to the service lookup by
		// index id for the NAME field, so each such index costs one service call.
		String translatedName = StringUtils.isNotBlank(index.getTranslatedName()) ? index.getTranslatedName()
				: documentClassService.getDocumentClassIndexTranslation(index.getId(), TranslatedFieldType.NAME);
		// A missing document class or type gives null in the DTO instead of an exception.
		return DocumentClassIndexDto.builder()
				.id(index.getId())
				.documentClassId(index.getDocumentClass() != null ? index.getDocumentClass().getId() : null)
				.name(index.getName())
				.translatedName(translatedName)
				.description(index.getDescription())
				.type(index.getType() != null ? index.getType().name() : null)
				.values(index.getValues())
				.orderId(index.getOrderId())
				.build();
	}
}
