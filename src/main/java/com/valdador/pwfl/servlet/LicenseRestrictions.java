/*
 * Serves the restrictions of the license currently held by LicenseAccessor as JSON. doGet and
 * doPost both delegate to getRestrictions, which builds an array of type/value entries labelled
 * through MessageHelper and wraps it under the data key; the servlet only prints the result.
 * Unlike the upload preview, there is no session check, no file name or size, and no success or
 * badfile flags.
 */
package com.valdador.pwfl.servlet;

import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.license.LicenseAccessor;
import com.valdador.pwfl.license.LicenseData;

import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LicenseRestrictions extends HttpServlet {
	private static final long serialVersionUID = 1L;
	public static Logger log = Logger.getLogger(LicenseRestrictions.class);
       
    public LicenseRestrictions() {
        super();
    }
    
    public void doGet(HttpServletRequest request, HttpServletResponse response) {
	    doPost(request, response);
	}
    
    public void doPost(HttpServletRequest request, HttpServletResponse response)
    {
    	PrintWriter printWriter = null;
		JSONObject answer = null;
	    
	    try
	    {
	    	// Any exception while building is logged; the finally block then prints whatever
	    	// answer holds.
	    	answer = getRestrictions();
	    } catch (Exception e)
	    {
	    	log.error(e.getMessage(),e);
	    } finally
	    {
		    try 
		    {
	    		printWriter = response.getWriter();
				printWriter.print(answer);
			} catch (Exception e) {
				log.error(e.getMessage(),e);
			}	    		    	
	    	if (printWriter != null)
	    		printWriter.close();	    	
	    }  
    }
    
    public static JSONObject getRestrictions() throws JSONException
    {
    	JSONArray restrictions = new JSONArray();
    	
    	LicenseData ld = LicenseAccessor.getInstance();    	    	    	
    	
    	JSONObject restriction = null;
    	// A null max-users value is taken as no license data: the whole block is skipped and data
    	// holds an empty array.
    	if (ld.getMaxUsers() != null)
		{
	    	restriction = new JSONObject();
	    	restriction.put("type", MessageHelper.getMessage("Data_wygasniecia_licencji"));
	    	// Each value equal to "0" is shown as N/A; for example a max-users value of "0" yields
	    	// N/A while "25" is passed through unchanged.
	    	restriction.put("value", (ld.getExpiredDateWithoutTime().equals("0") ? "N/A" : ld.getExpiredDateWithoutTime()));
	    	restrictions.put(restriction);
	    		    	
	    	restriction = new JSONObject();
	    	restriction.put("type", MessageHelper.getMessage("Maksymalna_liczba_uzytkownikow"));
	    	restriction.put("value", (ld.getMaxUsers().equals("0") ? "N/A" : ld.getMaxUsers()));
	    	restrictions.put(restriction);
	    	
	    	restriction = new JSONObject();
	    	restriction.put("type", MessageHelper.getMessage("Maksymalna_liczba_zalogowanych_uzytkownikow"));
	    	restriction.put("value", (ld.getMaxActiveSessions().equals("0") ? "N/A" : ld.getMaxActiveSessions()));
	    	restrictions.put(restriction);
	    	
	    	restriction = new JSONObject();
	    	restriction.put("type", MessageHelper.getMessage("Maksymalna_liczba_definicji_procesow"));
	    	restriction.put("value", (ld.getMaxDefProcesses().equals("0") ? "N/A" : ld.getMaxDefProcesses()));
	    	restrictions.put(restriction);
	    	
	    	restriction = new JSONObject();
	    	restriction.put("type", MessageHelper.getMessage("Id_procesow"));
	    	restriction.put("value", (ld.getProcessesIdAsString().equals("0") ? "N/A" : ld.getProcessesIdAsString()));
	    	restrictions.put(restriction);
		}
    	
    	// Public and static, so callers can get the same JSON without going through the servlet.
    	JSONObject data = new JSONObject();		            						
	    data.put("data", restrictions);		
	    
	    return data;
    }
}
