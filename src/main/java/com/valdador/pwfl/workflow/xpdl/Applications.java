/*
 * Compares the applications of two package versions and turns each difference into a localized
 * message. Depending on the constructor, it compares either the applications declared at package
 * level or those of a given pair of processes. Applications found in only one version are reported
 * first. Each application matched by id is then checked for name, description, formal-parameter
 * count and extended attributes. getDifferencesRoot attaches the messages to the parent node in
 * that order.
 */
package com.valdador.pwfl.workflow.xpdl;

import com.talrarex.i18n.I18N;

import java.util.ArrayList;
import java.util.List;

import org.enhydra.shark.xpdl.elements.Application;
import org.enhydra.shark.xpdl.elements.FormalParameter;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

public class Applications {
	private I18N oMessage;
	private String msg1;
	private Package basePackage;
	private Package newPackage;
	private List<Application> baseApplications;
	private List<Application> newApplications;
	private DifferencesNode<String> parent;
	
	/**
	 * Reads the applications declared directly on the two packages.
	 */
	public Applications(Package basePackage, Package newPackage, 
			DifferencesNode<String> parent, I18N oMessage){
		this.basePackage = basePackage;
		this.newPackage = newPackage;
		this.baseApplications = basePackage.getApplications().toElements();
		this.newApplications = newPackage.getApplications().toElements();
		this.parent = parent;
		this.oMessage = oMessage;
		msg1 = oMessage.getString("Aplikacja");
	}
	/**
	 * Reads the applications of the two processes instead; the packages still provide the version
	 * number and are handed to ExtendedAttributes.
	 */
	public Applications(Package basePackage, Package newPackage,
			WorkflowProcess baseProcess, WorkflowProcess newProcess, 
			DifferencesNode<String> parent, I18N oMessage) {
		this.basePackage = basePackage;
		this.newPackage = newPackage;
		this.baseApplications = baseProcess.getApplications().toElements();
		this.newApplications = newProcess.getApplications().toElements();
		this.parent = parent;
		this.oMessage = oMessage;
		msg1 = oMessage.getString("Aplikacja");
	}
	public List<String> getDifferences(){
		List<String> changes = new ArrayList<String>();
		// With the arguments swapped and add=true, this reports applications found only in the new
		// version; the second call reports those found only in the base. For example, base {X} and
		// new {X,Y} yield a single message, for Y.
		changes.addAll(lackApplication(newApplications, baseApplications, true));
		changes.addAll(lackApplication(baseApplications, newApplications, false));
		// Only ids present in both versions reach the checks, and the checks rely on findById
		// finding the counterpart.
		for (Application baseApplication : baseApplications) {
			if(containsById(newApplications, baseApplication)){
				changes.addAll(checkName(baseApplication));
				changes.addAll(checkDescription(baseApplication));
				changes.addAll(checkParameters(baseApplication));
				changes.addAll(checkExtendedAttributes(baseApplication));
			}
		}
		return changes;
	}
	public void getDifferencesRoot(){
		List<String> changes = getDifferences();
		for (String s : changes) {
			parent.addChild(s);
		}
	}
	public List<String> lackApplication(List<Application> applicationsBase,
			List<Application> applicationsNew, boolean add){
		List<String> change = new ArrayList<String>();
		for (Application applicationBase : applicationsBase) {
			if(!containsById(applicationsNew, applicationBase)){
				// This local shadows the msg1 field, so these messages begin with the W_wersji
				// text instead of the per-application prefix.
				String msg1 = oMessage.getString("W_wersji");
				String msg2;
				
				if(add){
					msg2 = oMessage.getString("dodano_aplikacje");
				} else {
					msg2 = oMessage.getString("brak_aplikacji");
				}
				change.add(msg1+" "+newPackage.getInternalVersion()+" "+msg2+" '"+applicationBase.getId()+"'");
			}
		}
		return change;
	}
	public List<String> checkName(Application baseApplication){
		List<String> change = new ArrayList<String>();		
		if(!containsByName(baseApplication)){
			String msg2 = oMessage.getString("ma_inne_nazwy");
			change.add(msg1+" '"+baseApplication.getId()+"' "+msg2);
		}
		return change;
	}
	public List<String> checkDescription(Application baseApplication){
		List<String> change = new ArrayList<String>();		
		if(!containsByDescription(baseApplication)){
			String msg2 = oMessage.getString("ma_inne_opisy");
			change.add(msg1+" '"+baseApplication.getId()+"' "+msg2);
		}
		return change;
	}
	/**
	 * Only the number of formal parameters is compared. Base with 2 and new with 3 yields a
	 * message, while parameters whose details changed but whose count stayed the same yield none.
	 */
	public List<String> checkParameters(Application baseApplication){
		List<String> change = new ArrayList<String>();		
		Application newApplication = findById(newApplications, baseApplication);
		List<FormalParameter> baseFps = baseApplication.getApplicationTypes().getFormalParameters().toElements();
		List<FormalParameter> newFps = newApplication.getApplicationTypes().getFormalParameters().toElements();
		if(baseFps.size() != newFps.size()){
			String msg2 = oMessage.getString("ma_rozna_ilosc_parametrow");
			change.add(msg1+" '"+baseApplication.getId()+"' "+msg2);
		}
		return change;
	}
	public List<String> checkExtendedAttributes(Application baseApplication){
		List<String> change = new ArrayList<String>();
		Application newApplication = findById(newApplications, baseApplication);
		ExtendedAttributes eas = new ExtendedAttributes(basePackage, 
				newPackage, baseApplication, newApplication, oMessage);
		
		change.addAll(eas.getDifferences());
		return change;
	}
	/**
	 * Ids are matched with exact String.equals.
	 */
	private boolean containsById(List<Application> applications,
			Application application){
		for (Application applicationNew : applications) {
			if(application.getId().equals(applicationNew.getId())){
				return true;
			}
		}
		return false;
	}
	/**
	 * Exact comparison of the names of the matched pair; the counterpart is looked up again by id.
	 */
	private boolean containsByName(Application baseApplication){
		Application newApplication = findById(newApplications, baseApplication);
		if(newApplication.getName().equals(baseApplication.getName())){
			return true;
		}
		return false;
	}
	private boolean containsByDescription(Application baseApplication){
		Application newApplication = findById(newApplications, baseApplication);
		if(newApplication.getDescription().equals(baseApplication.getDescription())){
			return true;
		}
		return false;
	}
	/**
	 * Returns the first application with the same id, or null when there is none.
	 */
	private Application findById(List<Application> applications,
			Application application){
		for(int i=0; i<applications.size(); i++){
			Application applicationNew = applications.get(i);
			if(applicationNew.getId().equals(application.getId())){
				return applicationNew;
			}
		}
		return null;
	}
}
