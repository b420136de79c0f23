/*
 * Maps one row of pm_docclass_actions: an action that belongs to a document class through the
 * docclassid foreign key. The source, value and value2 fields are free strings that the code
 * running the actions reads. The handler type is stored by its enum constant name.
 */
package com.valdador.pwfl.archive;

import com.talrarex.util.documents.handlers.DocumentHandlerTypes;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;


/**
 * An action run on a document event of a class: source names the event (as
 * ActionTable.getSourceName gives it), handlerType what is done, value the process definition id
 * (or the script's class name) and value2 the index-to-variable mapping.
 */
@Entity
@Table(name = "pm_docclass_actions")
public class DocumentClassAction {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Column(name = "name")
	private String name;

	/**
	 * A plain string, not an enum, so the column accepts any event name and nothing here checks
	 * it.
	 */
	@Column(name = "source")
	private String source;

	/**
	 * Stored as the constant's name (EnumType.STRING), so renaming a DocumentHandlerTypes constant
	 * leaves existing rows unreadable, while reordering constants does no harm.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "handler_type")
	private DocumentHandlerTypes handlerType;

	/**
	 * Up to 1000 characters.
	 */
	@Column(name = "value", length = 1000)
	private String value;

	/**
	 * Up to 4000 characters, room for a longer mapping than value allows.
	 */
	@Column(name = "value2", length = 4000)
	private String value2;

	/**
	 * This side owns the foreign key; DocumentClass.actions maps the same link from the other
	 * side, so the class is set here for the link to be stored.
	 */
	@ManyToOne
	@JoinColumn(name = "docclassid")
	private DocumentClass documentClass;

	@Override
	public String toString() {
		// Leaves out value, value2 and the document class, so long mappings do not flood logs.
		return "DocumentClassAction[" + id + ", " + name + ", " + source + ", " + handlerType + "]";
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

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public DocumentHandlerTypes getHandlerType() {
		return handlerType;
	}

	public void setHandlerType(DocumentHandlerTypes handlerType) {
		this.handlerType = handlerType;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue2() {
		return value2;
	}

	public void setValue2(String value2) {
		this.value2 = value2;
	}

	public DocumentClass getDocumentClass() {
		return documentClass;
	}

	public void setDocumentClass(DocumentClass documentClass) {
		this.documentClass = documentClass;
	}

}
