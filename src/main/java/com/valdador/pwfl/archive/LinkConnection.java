/*
 * Ties one index of a link to one index of a document class, so a value searched under the link
 * index can be looked up in that class's column. Each row holds only its id and four foreign keys.
 * The Link owns these rows through its connections set, where removing a row from the set deletes
 * it.
 */
package com.valdador.pwfl.archive;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;


/**
 * Connects an index of a link to the index of a document class that holds the same value.
 */
@Entity
@Table(name = "pm_link_connections")
public class LinkConnection {

	/**
	 * Generated by the database on insert, and null until the row is saved.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/**
	 * The owning side of Link.connections: setting this field, not only adding to the set, is what
	 * writes linkid.
	 */
	@ManyToOne
	@JoinColumn(name = "linkid")
	private Link link;

	@ManyToOne
	@JoinColumn(name = "linkindexid")
	private LinkIndex linkIndex;

	/**
	 * Kept in its own column beside indexid, and the entity does not itself tie the two together.
	 */
	@ManyToOne
	@JoinColumn(name = "docclassid")
	private DocumentClass documentClass;

	@ManyToOne
	@JoinColumn(name = "indexid")
	private DocumentClassIndex documentClassIndex;

	/**
	 * Shows only the id, so printing a connection does not touch its related entities.
	 */
	@Override
	public String toString() {
		return "LinkConnection[" + id + "]";
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Link getLink() {
		return link;
	}

	public void setLink(Link link) {
		this.link = link;
	}

	public LinkIndex getLinkIndex() {
		return linkIndex;
	}

	public void setLinkIndex(LinkIndex linkIndex) {
		this.linkIndex = linkIndex;
	}

	public DocumentClass getDocumentClass() {
		return documentClass;
	}

	public void setDocumentClass(DocumentClass documentClass) {
		this.documentClass = documentClass;
	}

	public DocumentClassIndex getDocumentClassIndex() {
		return documentClassIndex;
	}

	public void setDocumentClassIndex(DocumentClassIndex documentClassIndex) {
		this.documentClassIndex = documentClassIndex;
	}

}
