/*
 * Holds the display data of one search hit as plain fields: two text extracts, a class name, a
 * score and three link strings, each with a getter and a setter that only read or write it.
 */
package com.talrarex.util.FullTextSearch;

public class Results 
{
	private String extract;
    private String extract_original;
	private String class_name;
    /**
     * Kept as a float, the same type that Hits.score returns in SearchFiles.Search.
     */
    private float score;
    private String tool_tip_link;
    private String action_link;
    private String hidden_document_link;
    
	public String getAction_link() {
		return action_link;
	}
	public void setAction_link(String action_link)
	{
		this.action_link = action_link;
	}

	public String getTool_tip_link()
	{
		return tool_tip_link;
	}
	public void setTool_tip_link(String tool_tip_link) 
	{
		this.tool_tip_link = tool_tip_link;
	}
    
	public String getExtract() {
		return extract;
	}
	public void setExtract(String extract) {
		this.extract = extract;
	}
	public String getClass_name() {
		return class_name;
	}
	public void setClass_name(String class_name) {
		this.class_name = class_name;
	}
	public String getHidden_document_link()
	{
		return hidden_document_link;
	}
	public void setHidden_document_link(String hidden_document_link)
	{
		this.hidden_document_link = hidden_document_link;
	}
	
	public float getScore() {
		return score;
	}
	
	public void setScore(float score) {
		this.score = score;
	}
	
	public String getExtract_original()
	{
		return extract_original;
	}
	
	public void setExtract_original(String extract_original)
	{
		this.extract_original = extract_original;
	}
			
}
