/*
 * Builds the search-form view of an index from either a document class index or a link index. Both
 * factories turn newline-separated stored values into combo choices, upper-case the type name, and
 * flag number and date types as range-capable.
 */
package com.valdador.pwfl.web.dto.archive.search;

import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.IndexType;
import com.valdador.pwfl.archive.LinkIndex;

import java.util.Arrays;

import lombok.Builder;
import lombok.Value;

import org.apache.commons.lang.StringUtils;

@Builder
@Value
public class IndexModelDto {

	String id;
	String name;
	String translatedName;
	IndexValueModel value;

	public static IndexModelDto fromDocumentClassIndexEntity(DocumentClassIndex documentClassIndex) {
		// Each line of the stored values becomes one choice, with that line passed as both
		// constructor arguments. For example, "Red\nBlue\n" gives two choices, because split drops
		// trailing empty strings. Blank or null values give an empty array.
		final IndexComboValueModel[] comboValues = StringUtils.isNotBlank(documentClassIndex.getValues())
				? Arrays.stream(documentClassIndex.getValues().split("\\n"))
				.map(val -> new IndexComboValueModel(val, val)).toArray(IndexComboValueModel[]::new)
				: new IndexComboValueModel[0];

		// The enum is kept for reference comparison below, while the output type is its
		// upper-cased string.
		final IndexType indexType = documentClassIndex.getType();

		// isRangeActive is true only for DOUBLE, LONG, DATE and DATETIME, so a value like STRING
		// gets no range.
		return IndexModelDto.builder()
				.id(documentClassIndex.getId().toString())
				.name(documentClassIndex.getName())
				.translatedName(documentClassIndex.getTranslatedName())
				.value(IndexValueModel.builder().comboValues(comboValues)
						.type(documentClassIndex.getType().toString().toUpperCase())
						.isRangeActive(indexType == IndexType.DOUBLE
								|| indexType == IndexType.LONG
								|| indexType == IndexType.DATE
								|| indexType == IndexType.DATETIME)
						.build())
				.build();
	}

	public static IndexModelDto fromDocumentLinkIndexEntity(LinkIndex linkIndex) {
		final IndexComboValueModel[] comboValues = StringUtils.isNotBlank(linkIndex.getValues())
				? Arrays.stream(linkIndex.getValues().split("\\n"))
				.map(val -> new IndexComboValueModel(val, val)).toArray(IndexComboValueModel[]::new)
				: new IndexComboValueModel[0];

		// Link indexes store the type as plain text, so the range check compares it to the enum
		// names ignoring case; a null type throws here.
		final String indexType = linkIndex.getType();

		return IndexModelDto.builder()
				.id(linkIndex.getId().toString())
				.name(linkIndex.getName())
				.translatedName(linkIndex.getTranslatedName())
				.value(IndexValueModel.builder().comboValues(comboValues)
						.type(linkIndex.getType().toUpperCase())
						.isRangeActive(indexType.equalsIgnoreCase(IndexType.DOUBLE.toString())
								|| indexType.equalsIgnoreCase(IndexType.LONG.toString())
								|| indexType.equalsIgnoreCase(IndexType.DATE.toString())
								|| indexType.equalsIgnoreCase(IndexType.DATETIME.toString()))
						.build())
				.build();
	}

}
