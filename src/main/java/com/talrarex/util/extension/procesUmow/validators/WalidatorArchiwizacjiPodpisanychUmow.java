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

/**
 * 
 * Wtyczka na walidacje formularza uruchamianego na etapie z
 * opisem<br>
 * "AU - Archiwizacja podpisanych umów"<br>
 * Walidacja dotyczy tego czy do zadania zostal podpiety skan podpisanej
 * umowy
 */
@CustomValidator
public class WalidatorArchiwizacjiPodpisanychUmow implements CustomValdadorFormValidator{

	
	/**
	 * Adds a single global error, and only when no document is attached to this activity; the
	 * parameters are ignored.
	 */
	@Override
	public void validate(CustomActivityForm activityForm,
			ValidationErrors errors, CustomParameter... parameters) {
		
		String sActivityId = activityForm.getActivityId();
		String sProcessId = activityForm.getProcessId();
		
		// The check is scoped to the activity, so a scan attached at an earlier step of the same
		// process does not satisfy it.
		if(!checkIfSomeDocumentIsAttachedForProcess(sActivityId, sProcessId)){
			errors.addGlobalError("Do zadania nie podpięto skanu archiwizowanej umowy !");
		}

	}
	
	/**
	 * Sprawdza czy do zadania, z ktorego zostanie wywolana metoda podpiety jest 
	 * skan umowy
	 * @return TRUE - jesli do biezacego zadania podpiety jest jakis dokument
	 */
	public static boolean checkIfSomeDocumentIsAttachedForProcess(String sActivityId,String sProcessId){
	
		boolean bIsAttached = false;
	
		DocumentFinder documentFinder = FinderFactory.getDocumentFinder();
			
		// The argument order is process id, then activity id, the reverse of this method's own
		// parameters.
		List<WfDocument> attachedDocumentsForActivity = documentFinder.getDocumentsFromActivity(sProcessId, sActivityId);
			
		// Any document of any class counts; the class is not checked, so one unrelated attachment
		// passes.
		if(attachedDocumentsForActivity.size()!=0){
			bIsAttached = true;
		}
			
		return bIsAttached;
	}

}
