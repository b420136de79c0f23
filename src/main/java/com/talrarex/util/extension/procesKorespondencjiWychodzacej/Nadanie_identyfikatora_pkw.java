/*
 * Gives an outgoing-correspondence process a document identifier when its context has none yet. It
 * loads the process context and draws the next number from a per-year sequence, padded to four
 * digits. That number is joined with the initiator's user number, the year and the month. The
 * context is then written back, and it is saved even when an identifier already exists.
 */
package com.talrarex.util.extension.procesKorespondencjiWychodzacej;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.database.sequence.SequenceService;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Nadanie_identyfikatora_pkw {
	public static Logger log = LoggerFactory.getLogger(Nadanie_identyfikatora_pkw.class);
	
	public static void execute(AppParameter proccessid){
		log.trace("******************** Nadanie_identyfikatora_pkw() ********************");
		try{	
			ProcessService processService = ServiceFactory.getProcessService();
			Map<String, Object> context = processService.getProcessContext(proccessid.the_value.toString());
			String initiator = context.get("Initiator").toString();
			// A missing initiator or identifier value throws on toString and ends the call.
			boolean noDocumentNumber = context.get("identyfikator_dokumentu").toString().compareTo("") == 0;
			
			if(noDocumentNumber){
				SequenceService ss = ServiceFactory.getSequenceService();
				// Year and month are read from one Calendar instance, so they always belong
				// to the same moment.
				Calendar now = Calendar.getInstance();
				String year = String.valueOf(now.get(Calendar.YEAR));
				String month = String.valueOf(now.get(Calendar.MONTH)+1);
			    // The sequence name holds only the year, so numbering continues across months and
			    // a new sequence starts each year.
			    String sequenceName  = "Proces_korespondencji_wychodzacej_"+year;
			    Long sequenceNumber = 0L;
			    if (ss.sequenceExist(sequenceName)) {
			    	sequenceNumber = ss.getNextSequenceValue(sequenceName);
			    } else{
			    	ss.createSequence(sequenceName, 1, 1);
			    	sequenceNumber = ss.getNextSequenceValue(sequenceName);
			    }
			    
			    String sSequenceNumber = String.valueOf(sequenceNumber);
			    // Pads to at least four digits: 7 becomes 0007, while 12345 keeps all five because
			    // the fill length is never negative.
			    char[] fill = new char[Math.max(0, 4 - sSequenceNumber.length())];  
		        Arrays.fill(fill, '0');  
		        StringBuilder sNNNN = new StringBuilder();
		        sNNNN.append(new String(fill));
		        sNNNN.append(sSequenceNumber);				
				UserFinder uf = FinderFactory.getUserFinder();
				// The sequence value is already taken here, so a failed user lookup still consumes
				// it.
				User user = uf.findByUserName(initiator);
				String userNr = user.getNumber();		
				String identyfikator_dokumentu = "";
				
				year = year.substring(2);//pobranie dwóch ostatnich cyfr roku
				
				// The month is not padded, e.g. user number 12, March and number 7 give
				// KW/12/yy/3/0007, with yy the year's last two digits.
				identyfikator_dokumentu = "KW/"+userNr+"/"+year+"/"+month+"/"+sNNNN;
				
				log.trace("Nowy identyfikator dokumentu: "+identyfikator_dokumentu);
							
				context.put("identyfikator_dokumentu", identyfikator_dokumentu);	
			}			
			
			processService.setProcessContext(proccessid.the_value.toString(), context);	
			
		}catch(Exception ex){
			// The message and stack trace are logged; any failure leaves the context unsaved.
			log.error(ex.getMessage(), ex);
		}
	}
}
