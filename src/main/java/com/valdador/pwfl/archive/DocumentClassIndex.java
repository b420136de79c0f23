package com.valdador.pwfl.archive;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;


/**
 * One index of a document class; its values are kept in the column idx000&lt;id&gt; of the class's
 * index table.
 */
@Entity
@Table(name = "pm_docclass_indexes")
public class DocumentClassIndex {

	/** Prefix of the index columns in pm_idx000&lt;classId&gt;. */
	public static final String COLUMN_PREFIX = "idx000";

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "name")
	private String name;

	@Column(name = "description")
	private String description;

	/** The type's stored name (IndexType.getStoredName: string, integer, float, date, list), as DBManagement writes it too. */
	@Column(name = "type")
	private String type;

	/** Position of the index among the class's indexes. */
	@Column(name = "orderid")
	private Long orderId;

	/** Null in the rows that DBManagement.addIndex writes (the class screens and ImportDocClasses): not required. */
	@Column(name = "required")
	private Boolean required;

	/** Choices of a list index, one a line. */
	@Column(name = "index_values", length = 4000)
	private String values;

	/** Name in the user's language, filled by the services that translate; not stored. */
	@Transient
	private String translatedName;

	/** Not written to JSON: an index is written inside its class's indexes, and the class again would loop. */
	@JsonIgnore
	@ManyToOne
	@JoinColumn(name = "docclassid")
	private DocumentClass documentClass;

	public DocumentClassIndex() {
	}

	/** A reference to a stored index by its id. */
	public DocumentClassIndex(Long id) {
		this.id = id;
	}

	/** Name of this index's column in the class's index table. */
	public String getColumnName() {
		return COLUMN_PREFIX + id;
	}

	@Override
	public String toString() {
		return "DocumentClassIndex[" + id + ", " + name + ", " + type + "]";
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public IndexType getType() {
		return type == null ? null : IndexType.getType(type);
	}

	public void setType(IndexType type) {
		this.type = type == null ? null : type.getStoredName();
	}

	public Long getOrderId() {
		return orderId;
	}

	public void setOrderId(Long orderId) {
		this.orderId = orderId;
	}

	public boolean isRequired() {
		return Boolean.TRUE.equals(required);
	}

	public void setRequired(boolean required) {
		this.required = required;
	}


	public DocumentClass getDocumentClass() {
		return documentClass;
	}

	public void setDocumentClass(DocumentClass documentClass) {
		this.documentClass = documentClass;
	}

	public String getValues() {
		return values;
	}

	public void setValues(String values) {
		this.values = values;
	}

	public String getTranslatedName() {
		return translatedName;
	}

	public void setTranslatedName(String translatedName) {
		this.translatedName = translatedName;
	}
}
