/*
 * Builds DocumentDto instances from three sources. Extended document data is matched against a
 * document class's index definitions, linked document data is matched against link index
 * definitions, and a workflow document's indexes are copied as they are. Both matching paths look
 * up each raw index by id, parse its value with the definition's type, format dates as text, and
 * split the definition's allowed values on newlines.
 */
package com.valdador.pwfl.web.dto.archive;

import com.talrarex.database.files.ExtendedDocumentData;
import com.talrarex.util.DocumentData;
import com.talrarex.util.IndexData;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.IndexInfo;
import com.valdador.pwfl.archive.IndexType;
import com.valdador.pwfl.archive.LinkIndex;
import com.valdador.pwfl.archive.WfDocument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

@Getter
@Setter
public class DocumentDto {

	private Long documentId;
	private Long fileId;
	private Long documentClassId;
	/**
	 * Starts empty, so a DTO built without a source still holds a list.
	 */
	private List<IndexInfo> indexes = new ArrayList<>();
	private Integer associatedDocumentsCount;


	public static DocumentDto fromDocumentClass(ExtendedDocumentData doc, Set<DocumentClassIndex> indexDefinitions) {
		DocumentDto dto = new DocumentDto();
		dto.setDocumentId(doc.getLDocumentId());
		dto.setFileId(doc.getLFileId());
		dto.setDocumentClassId(doc.getLDocClassId());
		dto.setIndexes(buildIndexes(doc.getAlIndecies(), indexDefinitions));
		return dto;
	}

	private static List<IndexInfo> buildIndexes(List<IndexData> indexes, Set<DocumentClassIndex> indexesDefinition) {
		List<IndexInfo> idxs = new ArrayList<>();
		// Output keeps the order of the raw indexes, with one entry each.
		for(IndexData index : indexes) {
			DocumentClassIndex definition = getDocClassIndexDefinition(index.getId(), indexesDefinition);
			IndexType type = definition.getType();
			List<String> comboValues = null;
			if(definition.getValues() != null){
				// A definition value of "A\nB" gives the choice list [A, B]; with no values the
				// list stays null.
				comboValues = Arrays.stream(definition.getValues().split("\n")).toList();
			}
			// The raw value is parsed by the definition's type, then dates are turned back into
			// fixed-format text by resolveValue.
			IndexInfo idx = new IndexInfo(index.getId(), definition.getName(), resolveValue(type.parse(index.getValue()), type), type, comboValues);
			idxs.add(idx);
		}
		return idxs;
	}

	public static DocumentDto fromDocument(WfDocument document) {
		DocumentDto dto = new DocumentDto();
		dto.setDocumentId(document.getId());
		dto.setFileId(document.getFile().getId());
		dto.setDocumentClassId(document.getDocumentClassId());
		// Taken from the document directly, with no parsing or date formatting.
		dto.setIndexes(document.getIndexes());
		return dto;
	}

	/**
	 * Linear scan returning the first definition whose id equals indexId, or null when none
	 * matches.
	 */
	private static DocumentClassIndex getDocClassIndexDefinition(Long indexId, Set<DocumentClassIndex> indexesDefinition) {
		for(DocumentClassIndex index : indexesDefinition) {
			if(index.getId().equals(indexId)) {
				return index;
			}
		}
		return null;
	}

	public static DocumentDto fromLink(DocumentData doc, List<LinkIndex> indexDefinitions) {
		DocumentDto dto = new DocumentDto();
		dto.setDocumentId(doc.getLDocumentId());
		dto.setFileId(doc.getLFileId());
		dto.setDocumentClassId(doc.getLDocClassId());
		dto.setIndexes(buildLinkIndexes(doc.getAlIndecies(), indexDefinitions));
		return dto;
	}

	private static List<IndexInfo> buildLinkIndexes(List<IndexData> indexes, List<LinkIndex> indexDefinitions) {
		List<IndexInfo> idxs = new ArrayList<>();
		for(IndexData index : indexes) {
			Optional<LinkIndex> indexDefinition = getLinkIndexDefinition(index.getId(), indexDefinitions);
			// Raw indexes with no matching link definition are left out, so the result can be
			// shorter than the input.
			if(indexDefinition.isPresent()){
				// Unlike the class path, the type comes from the definition's raw type through
				// IndexType.getType.
				IndexType type= IndexType.getType(indexDefinition.get().getType());
				List<String> comboValues = null;
				if(indexDefinition.get().getValues() != null){
					comboValues = Arrays.stream(indexDefinition.get().getValues().split("\n")).toList();
				}
				IndexInfo idx = new IndexInfo(index.getId(), indexDefinition.get().getName(), resolveValue(type.parse(index.getValue()), type), type ,comboValues);
				idxs.add(idx);
			}
		}
		return idxs;
	}

	private static Optional<LinkIndex> getLinkIndexDefinition(Long indexId, List<LinkIndex> indexDefinitions) {
		return indexDefinitions.stream()
				.filter(linkIndex -> linkIndex.getId().equals(indexId)).findFirst();
	}

	/**
	 * A DATE holding a Joda LocalDate becomes yyyy-MM-dd text, and a DATETIME holding a
	 * LocalDateTime becomes yyyy-MM-dd HH:mm:ss text. Any other type, or a value of another class,
	 * is returned unchanged.
	 */
	private static Object resolveValue(Object value, IndexType type) {
		if(type == IndexType.DATE && value instanceof LocalDate date) {
			return date.toString("yyyy-MM-dd");
		}
		else if(type == IndexType.DATETIME && value instanceof LocalDateTime dateTime) {
			return dateTime.toString("yyyy-MM-dd HH:mm:ss");
		}
		return value;
	}

}
