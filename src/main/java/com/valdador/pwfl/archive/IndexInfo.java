package com.valdador.pwfl.archive;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One index of a document: the index definition's id and name, the document's value of it, its type, the
 * options of a combo index (null for other indexes) and the name translated for the user.
 */
@Getter
@Setter
@NoArgsConstructor
public class IndexInfo {

	private Long id;

	private String name;

	private Object value;

	private IndexType type;

	private List<String> comboValues;

	private String translatedName;

	public IndexInfo(Long id, String name, Object value, IndexType type, List<String> comboValues) {
		this.id = id;
		this.name = name;
		this.value = value;
		this.type = type;
		this.comboValues = comboValues;
	}
}
