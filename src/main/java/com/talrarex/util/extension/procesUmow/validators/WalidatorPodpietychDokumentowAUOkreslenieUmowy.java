/*
 * Blocks the form unless the whole process, not just the current activity, holds at least one
 * document whose class is named 'Projekt umowy' or 'Aneksy do umow'. validate takes the ids from
 * the form, delegates to the private check and adds one global error when the check fails. The
 * check loads every document of the process through the document finder and resolves each
 * document's class through the document class service. It sets one flag per matching class name,
 * and either flag is enough.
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

/**
 * 
 * Wtyczka na sprawdzenie czy w procesie zostaly dodane dokumenty do 
 * klas 'Projekt umowy' lub 'Aneksy do umow'
 *
 */
@CustomValidator
public class WalidatorPodpietychDokumentowAUOkreslenieUmowy implements CustomValdadorFormValidator {
	
    public static Logger log = Logger.getLogger(WalidatorPodpietychDokumentowAUOkreslenieUmowy.class);
	
	@Override
	public void validate(CustomActivityForm form, ValidationErrors errors,
			CustomParameter... parameters) {

		String sActivityId = form.getActivityId();
		String sProcessId = form.getProcessId();
		if(!checkIfDocumentsAreAddedToDocClasses(sActivityId, sProcessId)){
			errors.addGlobalError("Nie podpięto dokumentów do klas 'Projekt umowy' lub 'Aneksy do umów'!");
		}

	}


	/**
	 * Funkcja zwraca wartosc TRUE jesli w aktualnie przetwarzanym procesie 
	 * podlaczone dokumenty do klas 'Projekt umowy' lub 'Aneksy do umow'
	 * 
	 * @param sActivityId - id biezacej aktywnosci
	 * @param sProcessId - id biezacego procesu
	 */
	private boolean checkIfDocumentsAreAddedToDocClasses(String sActivityId,
			String sProcessId) {
		log.debug("Przystepuje do wykonania funkcji sprawdzajacej czy na etapie 'AU-Okreslenie umowy' "
				+ "zostaly podpiete dokumenty do klas 'Projekty umowy' i 'Aneksy do umow' ");
			
		boolean areAdded = false;
		boolean someDocumentIsAttachedToAgreementProject = false;
		boolean someDocumentIsAttachedToAgreementAnnex = false;

		DocumentFinder documentFinder = FinderFactory.getDocumentFinder();
		DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
		
		long docClassId = 0;
		
		log.debug("Pobranie wszystkich dokumentow dla procesu o id : " + sProcessId);
		// Documents are collected for the process id, so a contract project attached at an earlier
		// stage also satisfies this check.
		List<WfDocument> documents = documentFinder.getDocumentsFromProcess(sProcessId);
		log.debug("Znaleziono : "+documents.size()+" dokumentow podpietych w procesie : "+sProcessId);
		
		//sprawdza czy wsrod podpietych dokumentow sa dokumenty z klasy 'Projekt umowy' i 'Aneksy do umow'
		for(WfDocument currentDocument : documents){
			docClassId = currentDocument.getDocumentClassId();
			
			// Each document costs one class lookup, and the loop does not stop at the first match,
			// so every document is resolved even after both flags are set.
			DocumentClass documentClass = documentClassService.get(docClassId);
			String sCurrentDocumentCurrentClassName = documentClass.getName();
			
			// Names are compared exactly and case-sensitively, so a class whose name differs in
			// spacing or diacritics does not match.
			if(sCurrentDocumentCurrentClassName.equals("Projekt umowy")){
				someDocumentIsAttachedToAgreementProject = true;
			}
			
			if(sCurrentDocumentCurrentClassName.equals("Aneksy do umow")){
				someDocumentIsAttachedToAgreementAnnex = true;
			}
		}
		
		// For example, documents of some other class plus one of class 'Aneksy do umow' set only
		// the annex flag, and the OR still yields true; a process with no documents leaves both
		// flags false.
		if(someDocumentIsAttachedToAgreementAnnex || someDocumentIsAttachedToAgreementProject){
			log.debug("Wykryto dokumenty podlaczone do klas 'Projekt umowy' i 'Aneksy do umow'");
			areAdded = true;
		}
		
		return areAdded;
		
		
	}

}
