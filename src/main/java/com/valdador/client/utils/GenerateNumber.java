/*
 * Builds a number from a mask by replacing each <...> token. A token that SimpleDateFormat accepts
 * becomes the current date in that pattern. A token made only of N becomes the next value of a
 * database sequence, zero-padded to the count of Ns. The result is returned through o_number.
 */
package com.valdador.client.utils;

import com.valdador.pwfl.database.sequence.SequenceService;
import com.valdador.pwfl.util.ServiceFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class GenerateNumber {
	
	public static Logger log = Logger.getLogger(GenerateNumber.class);

	public static void execute(AppParameter i_id,
			AppParameter i_mask,
			AppParameter o_number
				) throws Exception {

		log.info("*** GenerateNumber application ***");
		
		String sequenceName = (String) i_id.the_value;
		String mask = (String) i_mask.the_value;
		
		String maskValue = getPaternForMask(mask,sequenceName);
		
		o_number.the_value = maskValue;
	}
	
	private static String getPaternForMask(String mask,String sequenceName) {
		log.debug("Mask:"+mask);
		
		// Lets masks stored HTML-escaped (&lt;NNN&gt;) be parsed.
		mask = StringEscapeUtils.unescapeHtml(mask);

		Vector<String> vPaterns = new Vector<String>();
		String sRemaining = mask;
		while ( true ) {
			int iStart = sRemaining.indexOf('<');
			// Searching for > from the < position lets the loop end when no < or no later >
			// remains; each token keeps its brackets, and text outside tokens is not collected.
			int iEnd = sRemaining.indexOf('>', Math.max(iStart, 0))+1;
			if (iStart  == -1 || iEnd == 0 ) break;
			String token = sRemaining.substring(iStart,iEnd);
			sRemaining = sRemaining.substring(iEnd);
			vPaterns.add(token);
		}
		
		
		String dateValue = null;
		for ( int i = 0; i < vPaterns.size() ; i++ ) {
			String paternValue = null;
			String fullPatern = vPaterns.get(i);
			String patern = fullPatern.substring(1, fullPatern.length() - 1);
			try {
	            SimpleDateFormat sdf = new SimpleDateFormat(patern);
	            paternValue=sdf.format(new Date());
	            // Date parts are joined in mask order into dateValue, which later suffixes the
	            // sequence name.
	            dateValue = dateValue == null ? paternValue : dateValue + paternValue;
	        } catch (IllegalArgumentException ex) {
	        	// not a date pattern: a run of N is replaced by the next sequence value
	        	Pattern constPatt  = Pattern.compile("(N+)");
	        	Matcher matcher = constPatt.matcher(patern);
	        	// matches() requires the whole token to be Ns. Any other token that
	        	// SimpleDateFormat rejects leaves paternValue null and stays in the mask
	        	// unchanged.
	        	if ( matcher.matches() ) {
		            String numb = matcher.group();
		            int l = numb.length();
		            String formater = "%0"+l+"d";
		            if ( dateValue != null ) {
		            	// For mask FV/<yyyy>/<NNNN> and name inv, the sequence is inv_ plus the
		            	// current year, so counting restarts when the date part changes; a value
		            	// of 7 prints as 0007. With no date token before the Ns, the plain name is
		            	// used.
		            	sequenceName = sequenceName + "_" + dateValue;
		            }
		            SequenceService sequenceService = ServiceFactory.getSequenceService();
		            if ( ! sequenceService.sequenceExist(sequenceName)) {
		            	sequenceService.createSequence(sequenceName, 1, 1);
		            }
		            Long seqValue = ServiceFactory.getSequenceService().getNextSequenceValue(sequenceName);
		            paternValue=String.format(formater, seqValue);
		            log.debug(paternValue);
	        	}
	        }
			if ( paternValue != null ) {
				fullPatern = "(" + fullPatern + ")";
				// replaceAll treats the token as a regular expression wrapped in a group and
				// replaces every occurrence in the mask.
				mask = mask.replaceAll(fullPatern, paternValue);
			}
		}
		log.debug("Mask value:"+mask);
		return mask;
	}
}
