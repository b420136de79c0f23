/*
 * Checks two independent conditions on the form of the handover task. The process context must
 * hold a value under 'osoba_z_dzialu_prawnego', and the current activity must have at least one
 * comment. validate runs both checks and adds a separate global error for each one that fails, so
 * a form can receive zero, one or two errors. The person check reads the process context map from
 * the process service, and the comment check asks the comment service for the activity's comments.
 */
package com.talrarex.util.extension.procesUmow.validators;

import com.talrarex.util.extension.procesUmow.tools.PUTools;
import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentService;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 
 * 
 * WTYCZKA NA ETAP "ADP - Przygotowanie dokumentu podpisu"
 * zadanie : Przekazanie do innej osoby
 *
 */
@CustomValidator
public class WalidatorPrzekazaniaDoInnejOsobyADP  implements CustomValdadorFormValidator{
	
	
	public static Logger log = Logger.getLogger(WalidatorPrzekazaniaDoInnejOsobyADP.class);
	

	@Override
	public void validate(CustomActivityForm form, ValidationErrors errors,
			CustomParameter... parameters) {

		String sActivityId = form.getActivityId();
		String sProcessId = form.getProcessId();
		
		if(!checkIfPersonFromLegalDepartmentIsSelected(sActivityId, sProcessId)){
			errors.addGlobalError("Nie wybrano zawartości pola 'Osoba z działu prawnego' ");
		}
		
		if(!checkIfCommentWasAdded(sActivityId, sProcessId)){
			errors.addGlobalError("Wymagane jest dodanie komentarza !");
		}

	}
	
	
	
	//Komentarze
	public static boolean checkIfCommentWasAdded(String sActivityId, String sProcessId){
		
		boolean bCommentAdded = false;
		CommentService commentService = ServiceFactory.getCommentService();
		// The lookup uses the activity id only, and any comment count above zero passes.
		List<Comment> commentsInCurrentActivity = commentService.getCommentsForActivity(sActivityId);
		
		if(commentsInCurrentActivity.size()!= 0){
			bCommentAdded = true;
		}
		return bCommentAdded;
	}
	
	
	
	private boolean checkIfPersonFromLegalDepartmentIsSelected(String sActivityId,String sProcessId){
		
		boolean isSelected = false;
		
		ProcessService processService = ServiceFactory.getProcessService();
		Map<String, Object> ctx = processService.getProcessContext(sProcessId);
		// String.valueOf turns a null or absent context entry into the text "null", so the
		// emptiness test receives that text rather than a null reference; any other value is
		// converted with its toString.
		String sPersonFromLegalDepartment = String.valueOf(ctx.get("osoba_z_dzialu_prawnego"));
		
		if(PUTools.puIsNullOrEmpty(sPersonFromLegalDepartment)){
			return isSelected;
		}
		else{
			isSelected = true;
			return isSelected;
		}
	}

}
