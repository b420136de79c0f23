/*
 * Answers tree-loading requests with JSON. For node "root" it lists one node per package id known
 * to XpdlPackageManager. For a node whose type is PACKAGE it lists that package's versions from
 * Shark's XML interface, sorted newest first. Any other node type writes no body.
 */
package com.talrarex.servlet.packages;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talrarex.util.XpdlPackageManager;
import com.talrarex.util.json.extjs.gson.GsonFactory;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.enhydra.shark.Shark;

public class PackageInformationServlet extends HttpServlet{
	private static final long serialVersionUID = 1L;

	/**
	 * A missing node parameter throws NullPointerException, and an unknown type name makes
	 * TreeNodeType.valueOf throw IllegalArgumentException.
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// Retrieve the node id from the request
		String node = request.getParameter("node");
		String returnJson = null;
		
		if(node.equals("root")) {
			returnJson = getRootPackagesJson();
		}else {
			TreeNode.TreeNodeType packageType = TreeNode.TreeNodeType.valueOf(request.getParameter("type"));
			
			if(packageType.equals(TreeNode.TreeNodeType.PACKAGE)) {
				returnJson = getPackageVersionsJson(node);
			}	
		}
		
		// A null result leaves the response without a body.
		if(returnJson != null) {
			response.getWriter().write(returnJson);
		}
	}
	
	public String getRootPackagesJson() {
		List<String> packagesId = XpdlPackageManager.getInstance().getPackageIds();
		List<PackageTreeNode> packagesNodes = new ArrayList();
		
		for(String packageId : packagesId) {
			// The package id serves as both node id and display text, with the flag false, whereas
			// version nodes pass true.
			PackageTreeNode node = new PackageTreeNode(packageId, packageId, false);
			packagesNodes.add(node);
		}
		
		Gson gson = GsonFactory.getGson();
		// The TypeToken preserves the generic element type that Gson needs to serialize the list.
		Type collectionType = new TypeToken<List<PackageTreeNode>>(){}.getType();
	    return gson.toJson(packagesNodes, collectionType);
	}
	
	/**
	 * Builds JSON with all versions of the given package, newest first.
	 */
	private String getPackageVersionsJson(String packageId) {
		List<PackageVersionTreeNode> packageVersions = new ArrayList<PackageVersionTreeNode>();
		
        for (Iterator packagesIterator =
        		Shark.getInstance().getAdminInterface().getPackageAdministration().getXMLInterface().getAllPackageVersions(packageId).iterator();
             packagesIterator.hasNext();) {

        	String packageVersion = (String)packagesIterator.next();
        	// For package "orders" and version "3" this gives id "orders_3" and text "orders ver:
        	// 3".
        	String id = packageId + "_" + packageVersion;
        	String displayText = packageId + " ver: " + packageVersion;
        	// Parsing the version as Long makes ordering numeric, so 10 sorts above 9; a
        	// non-numeric version throws NumberFormatException.
        	PackageVersionTreeNode node = new PackageVersionTreeNode(id, displayText, true, packageId, Long.valueOf(packageVersion));
            packageVersions.add(node);
        }
        
        Collections.sort(packageVersions, new Comparator<PackageVersionTreeNode>() {
			@Override
			public int compare(PackageVersionTreeNode o1, PackageVersionTreeNode o2) {
				// Comparing o2 against o1 reverses the natural order, which gives the descending
				// result.
				return o2.getVersion().compareTo(o1.getVersion());
			}
		});
        
        Gson gson = GsonFactory.getGson();
		Type collectionType = new TypeToken<List<PackageVersionTreeNode>>(){}.getType();
		return gson.toJson(packageVersions, collectionType);
	}
}
