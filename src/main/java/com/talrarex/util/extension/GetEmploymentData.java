/*
 * Reads the account identifier from the workflow tool parameter as a String; any exception, such
 * as a failed cast, is caught and logged at debug level.
 */
package com.talrarex.util.extension;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class GetEmploymentData 
{
	 public static Logger log = Logger.getLogger(GetEmploymentData.class);
	 	 
	 public static void execute(AppParameter p_company)
	 {
		 try
			{
				String id_konto=(String)p_company.the_value;
				
			}
		 		
			catch(Exception ex)
			{

			
				log.debug("GetEmploymentData - Problems while executing procedure",ex);
			}

		
	}
	 
	
}
