/*
 * Describes one index of a document class: its name, description, type code, allowed values,
 * default value and display order. getIndexTypeName turns the type code into a localized label,
 * and getValues splits the stored value text into separate entries.
 */
package com.talrarex.database;

import com.valdador.pwfl.i18n.MessageHelper;

public class IndexTable {
	private Long id;
	private Long docclassId;
	private String indexName;
	private String indexDescription;
	private String indexType;
	private String indexValues;
	private String indexDefaultValue;
	private Long indexOrderId;
	
	public IndexTable(Long docclassId, String indexName, String indexDescription, String indexType, String indexValues){
		this.docclassId = docclassId;
		this.indexName = indexName;
		this.indexDescription = indexDescription;
		this.indexType = indexType;
		this.indexValues = indexValues;
	}
	/**
	 * Resets the same five fields as the constructor, so id, the default value and the order id
	 * keep their values.
	 */
	public void setIndexTable(Long docclassId, String indexName, String indexDescription, String indexType, String indexValues){
		this.docclassId = docclassId;
		this.indexName = indexName;
		this.indexDescription = indexDescription;
		this.indexType = indexType;
		this.indexValues = indexValues;
	}
	public IndexTable(){
		
	}
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	
	public String getIndexDescription() 
	{
		return indexDescription;
	}
	
	public void setIndexDescription(String indexDescription) 
	{
		this.indexDescription = indexDescription;
	}
	
	public String getIndexName() 
	{
		return indexName;
	}
	
	public void setIndexName(String indexName) 
	{
		this.indexName = indexName;
	}
	
	/**
	 * Matches five type codes, case-sensitively, to localized labels; any other code is returned
	 * unchanged. indexType must not be null.
	 */
	public String getIndexTypeName()
	{
		if(indexType.compareTo("integer")==0)
			return MessageHelper.getMessage("Calkowity");
		if(indexType.compareTo("float")==0)
			return MessageHelper.getMessage("Zmiennoprzecinkowy");
		if(indexType.compareTo("string")==0)
			return MessageHelper.getMessage("Tekstowy");
		if(indexType.compareTo("date")==0)
			return MessageHelper.getMessage("Data");
		if(indexType.compareTo("list")==0)
			return MessageHelper.getMessage("Lista_wartosci");
		
		return indexType;
	}
	
	public String getIndexType() {
		return indexType;
	}
	public void setIndexType(String indexType) {
		this.indexType = indexType;
	}
	public String getIndexValues() {
		return indexValues;
	}
	public void setIndexValues(String indexValues) {
		this.indexValues = indexValues;
	}
	public Long getDocclassId() {
		return docclassId;
	}
	public void setDocclassId(Long docclassId) {
		this.docclassId = docclassId;
	}
	
	/**
	 * Zwraca wartości indeksu rozdzielone znakami nowej linii lub przecinkami
	 * @return tablica wartości z indexValues
	 */
	public String[] getValues()
	{	
		// A later separator is tried only when the previous split left at most one element, so the
		// first separator that actually splits the text is used. For "a,b\nc", the CRLF split
		// gives one element and the LF split gives "a,b" and "c", so the comma is never split on.
		// An empty indexValues gives a single empty string, and a null one throws.
		String[] values = indexValues.split("\r\n");
		if (values!=null && values.length<=1)
		{
			values = indexValues.split("\n");
		}
		if (values!=null && values.length<=1)
		{
			values = indexValues.split(",");
		}
		return values;
	}
	
	public String getIndexDefaultValue()
	{
		return indexDefaultValue;
	}
	
	public void setIndexDefaultValue(String indexDefaultValue)
	{
		this.indexDefaultValue = indexDefaultValue;
	}
	public Long getIndexOrderId() {
		return indexOrderId;
	}
	public void setIndexOrderId(Long indexOrderId) {
		this.indexOrderId = indexOrderId;
	}
}
