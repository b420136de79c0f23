/*
 * Accepts the form only if the process has at least one document whose class is named
 * 'Wypowiedzenia- umowy'. validate takes the ids from the form and adds a single global error when
 * the private check fails. The check fetches every document of the process with the document
 * finder and resolves each document's class by id through the document class service. It sets one
 * flag when a class name matches.
 */
package com.talrarex.util.extension.procesUmow.validators;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.List;

import org.apache.log4j.Logger;

@CustomValidator
public class WalidatorPrzygotowanieDokumentuWypowiedzenia implements
		CustomValdadorFormValidator {
	
	public static Logger log = Logger.getLogger(WalidatorPrzygotowanieDokumentuWypowiedzenia.class);
	

	@Override
	public void validate(CustomActivityForm form, ValidationErrors errors,
			CustomParameter... parameters) {

		String sActivityId = form.getActivityId();
		String sProcessId = form.getProcessId();
		if(!checkIfDocumentsAreAddedToDocClasses(sActivityId, sProcessId)){
			errors.addGlobalError("Nie podpięto dokumentu do klasy 'Wypowiedzenia- umowy'");
		}

	}
	
	

	/**
	 * Funkcja zwraca wartosc TRUE jesli w aktualnie przetwarzanym procesie 
	 * podlaczone dokumenty do klasy 'Wypowiedzenia- umowy'
	 * 
	 * @param sActivityId - id biezacej aktywnosci
	 * @param sProcessId - id biezacego procesu
	 */
	private boolean checkIfDocumentsAreAddedToDocClasses(String sActivityId,
			String sProcessId) {
		log.debug("Przystepuje do wykonania funkcji sprawdzajacej czy na etapie 'WU - Przygotowanie dokumentu wypowiedzenia' "
				+ "podpieto dokument do klasy 'Wypowiedzenia- umowy'  ");
			
		boolean areAdded = false;
		boolean someDocumentIsAttachedToProperClass = false;

		DocumentFinder documentFinder = FinderFactory.getDocumentFinder();
		DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
		
		long docClassId = 0;
		
		log.debug("Pobranie wszystkich dokumentow dla procesu o id : " + sProcessId);
		// The search covers the whole process by id, so a matching document attached at any
		// earlier stage also satisfies this stage.
		List<WfDocument> documents = documentFinder.getDocumentsFromProcess(sProcessId);
		log.debug("Znaleziono : "+documents.size()+" dokumentow podpietych w procesie : "+sProcessId);
		
		//sprawdza czy wsrod podpietych dokumentow sa dokumenty z klasy 'Wypowiedzenia- umowy'
		for(WfDocument currentDocument : documents){
			docClassId = currentDocument.getDocumentClassId();
			
			// Each document costs one class lookup, and the loop continues past the first match,
			// so the number of lookups equals the number of documents.
			DocumentClass documentClass = documentClassService.get(docClassId);
			String sCurrentDocumentCurrentClassName = documentClass.getName();
			
			// The comparison is exact and case-sensitive, including the space after the hyphen, so
			// a class named 'Wypowiedzenia - umowy' would not match. For example, three documents
			// where only the second matches still give true.
			if(sCurrentDocumentCurrentClassName.equals("Wypowiedzenia- umowy")){
				someDocumentIsAttachedToProperClass = true;
			}
			
			
		}
		
		if(someDocumentIsAttachedToProperClass){
			log.debug("Wykryto dokumenty podlaczone do klas 'Wypowiedzenia- umowy'");
			areAdded = true;
		}
		
		return areAdded;
	}

}
