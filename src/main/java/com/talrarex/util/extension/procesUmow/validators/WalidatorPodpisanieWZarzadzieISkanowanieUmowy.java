/*
 * Requires at least one document to be attached to the current activity before its form is
 * accepted. validate passes the form's activity and process ids to the private check and adds one
 * global error when it returns false. The check asks the document finder for the documents of that
 * activity within the process and treats any non-empty list as success, without looking at
 * document classes.
 */
package com.talrarex.util.extension.procesUmow.validators;

import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.util.FinderFactory;

import java.util.List;

import org.apache.log4j.Logger;

@CustomValidator
public class WalidatorPodpisanieWZarzadzieISkanowanieUmowy implements CustomValdadorFormValidator {

	
	public static Logger log = Logger.getLogger(WalidatorPodpisanieWZarzadzieISkanowanieUmowy.class);
	
	@Override
	public void validate(CustomActivityForm form, ValidationErrors errors,
			CustomParameter... parameters) {
		

		String sActivityId = form.getActivityId();
		String sProcessId = form.getProcessId();
		
		if(!checkIfDocumentsAreAddedToDocClasses(sActivityId, sProcessId)){
			errors.addGlobalError("Nie podpięto zeskanowanej umowy !");
		}


	}
	
	
	
	/**
	 * Funkcja zwraca wartosc TRUE jesli na biezacym etapie podpiety zostal dokument
	 * 
	 * @param sActivityId - id biezacej aktywnosci
	 * @param sProcessId - id biezacego procesu
	 */
	private boolean checkIfDocumentsAreAddedToDocClasses(String sActivityId,
			String sProcessId) {
		log.debug("Przystepuje do wykonania funkcji sprawdzajacej czy na etapie 'AU-Okreslenie umowy' "
				+ "zostaly podpiete dokumenty do klas 'Projekty umowy' i 'Aneksy do umow' ");
			
		boolean areAdded = false;

		DocumentFinder documentFinder = FinderFactory.getDocumentFinder();
		
		log.debug("Pobranie wszystkich dokumentow dla procesu o id : " + sProcessId);
		// Only documents attached at this activity count, so a scan added at an earlier stage does
		// not pass; one document of any class is enough.
		List<WfDocument> documents = documentFinder.getDocumentsFromActivity(sProcessId,sActivityId);
		
		if(documents.size()!=0){
			areAdded = true;
		}
		
		return areAdded;
	}

}
