/*
 * Holds one link connection by id: the link and its index, and the document class and index it
 * joins to. The three name fields are not set by either constructor and stay null until their
 * setters are called.
 */
package com.talrarex.database;

public class LinkConnectionTable {
	
	private Long id;
	private Long linkId;
	private Long linkIndexId;
	
	private Long docClassId;
	private Long indexId;
	
	private String linkIndexName;
	private String docClassName;
	private String indexName;

	/**
	 * id is not set here and stays null until setId is called.
	 */
	public LinkConnectionTable(Long linkId,Long linkIndexId,Long docClassId,Long indexId){
		this.linkId = linkId;
		this.linkIndexId = linkIndexId;
		this.docClassId = docClassId;
		this.indexId = indexId;
	}
	
	public LinkConnectionTable(){
		
	}

	public Long getDocClassId() {
		return docClassId;
	}

	public void setDocClassId(Long docClassId) {
		this.docClassId = docClassId;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getIndexId() {
		return indexId;
	}

	public void setIndexId(Long indexId) {
		this.indexId = indexId;
	}

	public Long getLinkId() {
		return linkId;
	}

	public void setLinkId(Long linkId) {
		this.linkId = linkId;
	}

	public Long getLinkIndexId() {
		return linkIndexId;
	}

	public void setLinkIndexId(Long linkIndexId) {
		this.linkIndexId = linkIndexId;
	}

	
	public String getIndexName() {
		return indexName;
	}

	public void setIndexName(String indexName) {
		this.indexName = indexName;
	}
	public String getDocClassName() {
		return docClassName;
	}

	public void setDocClassName(String docClassName) {
		this.docClassName = docClassName;
	}

	public String getLinkIndexName() {
		return linkIndexName;
	}

	public void setLinkIndexName(String linkIndexName) {
		this.linkIndexName = linkIndexName;
	}
	
}
