/*
 * Builds the package-level part of a differences tree for two package versions. getRoot runs the
 * checks in a fixed order: package name and description messages become direct children of root,
 * then come sections for global participants, applications, variables, package extended attributes
 * and processes. Each section adds a heading child, lets the matching comparer fill it, and
 * removes the heading again if it stayed empty, so only sections with changes remain. root is
 * changed in place and returned, so each call to getRoot appends another full set of results.
 */
package com.valdador.pwfl.workflow.xpdl;

import com.talrarex.i18n.I18N;

import java.util.ArrayList;
import java.util.List;

import org.enhydra.shark.xpdl.elements.Package;

public class Pack
{
	private I18N oMessage;
	private String msg1;
	private Package basePackage;
	private Package newPackage;
	private DifferencesNode<String> root = null;
	
	/**
	 * Creates its own I18N instance and sets no root node, unlike the four-argument constructor.
	 */
	public Pack(Package basePackage, Package newPackage)
	{
		this.basePackage = basePackage;
		this.newPackage = newPackage;
		this.oMessage = new I18N();
		this.msg1 = oMessage.getString("Pakiet");
	}
	
	public Pack(Package basePackage, Package newPackage, DifferencesNode<String> root, I18N oMessage)
	{
		this.basePackage = basePackage;
		this.newPackage = newPackage;
		this.root = root;
		this.oMessage = oMessage;
		this.msg1 = oMessage.getString("Pakiet");
	}

	public DifferencesNode<String> getRoot()
	{
		// The order of these calls sets the order of the headings under root.
		rootLifts();
		checkParticipants();
		checkApplications();
		checkVariables();
		checkExtendedAttributes();
		checkProcesses();
		return root;
	}
	
	private void rootLifts()//porownanie poziomu pakietów
	{
		List<String> change = new ArrayList<String>();
		change.addAll( checkPackageName() );
		change.addAll( checkPackageDescription() );
		for (String s: change) {
		    root.addChild(s);
		}
	}
		
	public List<String> checkPackageName()
	{
		List<String> change = new ArrayList<String>();
		String basePackageName = basePackage.getName();
		String newPackageName = newPackage.getName();
		// Any difference in name gives a single generic message without the names themselves.
		if(! basePackageName.equals(newPackageName))
		{
			String msg2 = oMessage.getString("ma_inne_nazwy");
			change.add(msg1+" "+msg2);
		}
		return change;
	}
	
	public List<String> checkPackageDescription()
	{
		List<String> change = new ArrayList<String>();
		String basePackageDescription = basePackage.getPackageHeader().getDescription();
		String newPackageDescription = newPackage.getPackageHeader().getDescription();
		// The description comes from each package header and is compared with equals.
		if(! basePackageDescription.equals(newPackageDescription))
		{
			String msg2 = oMessage.getString("ma_inne_opisy");
			change.add(msg1+" "+msg2);
		}
		return change;
	}
	
	public void checkParticipants()
	{
		String msg = oMessage.getString("UCZESTNICY_GLOBALNI");
		// The heading is added before the comparer runs because the comparer attaches its messages
		// under this node.
		DifferencesNode<String> part = root.addChild(msg);
		
		Participants pp = new Participants(basePackage, newPackage, part, oMessage);
		pp.getDifferencesRoot();
		
		if(part.getChildren().isEmpty()) 
		{
			// Index size-1 removes the heading just added: the comparer adds only under part, so
			// the heading is still the last child of root.
			root.removeChild(root.getChildren().size()-1);
		}
	}
	
	public void checkProcesses()
	{
		String msg = oMessage.getString("Procesy");
		// Only this heading is upper-cased. The other keys are used as returned.
		DifferencesNode<String> proc = root.addChild(msg.toUpperCase());
		
		Processes ps = new Processes(basePackage, newPackage, proc, oMessage);
		ps.getDifferencesRoot();
		
		if(proc.getChildren().isEmpty()) 
		{
			root.removeChild(root.getChildren().size()-1);
		}
	}
	
	public void checkApplications()
	{
		String msg = oMessage.getString("APLIKACJE");
		DifferencesNode<String> app = root.addChild(msg);
		
		Applications as = new Applications(basePackage, newPackage, app, oMessage);
		as.getDifferencesRoot();
		
		if(app.getChildren().isEmpty()) 
		{
			root.removeChild(root.getChildren().size()-1);
		}
	}
	
	public void checkVariables()
	{
		String msg = oMessage.getString("ZMIENNE");
		DifferencesNode<String> vars = root.addChild(msg);
		
		DataFields dfs = new DataFields(basePackage, newPackage, vars, oMessage);
		dfs.getDifferencesRoot();
		
		if(vars.getChildren().isEmpty()) 
		{
			root.removeChild(root.getChildren().size()-1);
		}
	}
	
	public void checkExtendedAttributes()
	{
		String msg = oMessage.getString("ATRYBUTY_ROZSZERZONE");
		DifferencesNode<String> child = root.addChild(msg);
		
		ExtendedAttributes eas = new ExtendedAttributes(basePackage, newPackage, child, oMessage);
		eas.getDifferencesRoot();
		
		if(child.getChildren().isEmpty()) 
		{
			root.removeChild(root.getChildren().size()-1);
		}
	}
}
