/*
 * Holds a named link and its description, and lists the distinct document classes it connects.
 * getAllDocClassInLink gets the LinkService bean from the Spring context and reads the link's
 * connections using this object's id.
 */
package com.talrarex.database;

import com.valdador.pwfl.archive.LinkConnection;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;
import java.util.List;

public class LinkTable {
	private Long id;
	private String linkName;
	private String linkDescription;
	
	
	
	public LinkTable(){
		
	}
	
	public LinkTable(String linkName, String linkDescription) {
		this.linkName = linkName;
		this.linkDescription = linkDescription;
	}
	
	public void UpdateLinkTable(String linkName, String linkDescription) {
		this.linkName = linkName;
		this.linkDescription = linkDescription;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getLinkDescription() {
		return linkDescription;
	}

	public void setLinkDescription(String linkDescription) {
		this.linkDescription = linkDescription;
	}

	public String getLinkName() {
		return linkName;
	}

	public void setLinkName(String linkName) {
		this.linkName = linkName;
	}
	
	/**
	 * id must be set first, because it selects the connections. Null entries are skipped, and each
	 * class id appears once, as a string, in the order it is first seen. contains scans the list,
	 * so the cost grows with the square of the number of connections.
	 */
	public ArrayList<String> getAllDocClassInLink(){
		ArrayList<String> alDocClassId = new ArrayList<String>();
		LinkService ls = SpringContext.getBean(LinkService.class);
		List<LinkConnection> alLinkConnections = ls.getAllLinkConnectionsForLink(id);
		for(LinkConnection linkConnectionTable : alLinkConnections){
			if(linkConnectionTable!=null){
				if(!alDocClassId.contains(linkConnectionTable.getDocumentClass().getId().toString()))
					alDocClassId.add(linkConnectionTable.getDocumentClass().getId().toString());
			}
		}
		return alDocClassId;
	}
}
