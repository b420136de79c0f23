/*
 * Checks one submitted value. The type parameter selects the PESEL, NIP, NRB or IBAN check of the
 * helper Validator class, and the outcome is written as a Gson-serialized JsonMessage whose data
 * holds the boolean result.
 */
package com.talrarex.servlet.extension.CUF;

import com.google.gson.Gson;
import com.talrarex.CUF.util.extension.JsonMessage;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class Validator extends HttpServlet {

	public static Logger log = Logger.getLogger(Validator.class);

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// POST is routed to doGet, so both verbs behave the same.
		doGet(request, response);
	}

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		JsonMessage msg = new JsonMessage();
		Gson gson = new Gson();
		
		String type = req.getParameter("type");
		String value = req.getParameter("value");

		// The fully qualified name is needed because this servlet is also named Validator.
		com.talrarex.CUF.util.extension.Validator validator = new com.talrarex.CUF.util.extension.Validator();
        try {
            boolean result = false;
            // A missing type parameter makes equals throw NullPointerException, which the catch
            // below reports with status -1.
            if (type.equals("pesel")) {
                result = validator.validatePESEL(value);
            } else if (type.equals("nip")) {
                result = validator.validateNIP(value);
            } else if (type.equals("nrb")) {
                result = validator.validateNRB(value);
            } else if (type.equals("iban")) {
                result = validator.validateIBAN(value);
            } else {
            	msg.setStatus(-1);
            	msg.setErrorMsg("Nie obsługiwany typ danych.");
            	log.error("Nie obsługiwany typ danych.");
            }
            // This also runs for an unsupported type, so that reply carries status -1 together
            // with data false.
            msg.setData(result);
        } catch (Exception e) {
        	msg.setStatus(-1);
        	msg.setErrorMsg(e.getMessage());
            log.error(e, e);
        } finally {
        	// Placed in finally so a reply is written whether the check returned or threw.
        	resp.getWriter().print(gson.toJson(msg));
        }
	}

}
