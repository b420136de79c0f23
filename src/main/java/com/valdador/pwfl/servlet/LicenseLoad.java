package com.valdador.pwfl.servlet;

import com.talrarex.security.TextCipher;
import com.valdador.pwfl.license.License;
import com.valdador.pwfl.license.LicenseAccessor;
import com.valdador.pwfl.license.LicenseData;
import com.valdador.pwfl.license.LicenseService;
import com.valdador.pwfl.license.LicenseVerificator;
import com.valdador.pwfl.license.TempLicenseFile;
import com.valdador.pwfl.license.exceptions.LicenseException;
import com.valdador.pwfl.license.exceptions.LicenseInvalidException;
import com.valdador.pwfl.util.SpringContext;

import java.io.IOException;
import java.io.PrintWriter;
import java.security.GeneralSecurityException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Servlet that installs the license file last read by LicensePreview (TempLicenseFile) as the newest
 * License row (with its dates), so that the next request reads it as the license in force.
 */
public class LicenseLoad extends HttpServlet {
	private static final Logger log = Logger.getLogger(LicenseLoad.class);
	private static final long serialVersionUID = 1L;

	/**
	 * Requires an existing session with a "username" attribute; otherwise it returns with an empty
	 * response body. Nothing previewed, a file that is no license or one that can't be loaded on this
	 * system (LicenseVerificator.canLicenseBeLoad) is answered with its error text and not stored.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		HttpSession session = request.getSession(false);
		if (session == null || session.getAttribute("username") == null)
			return;

		JSONObject answer = new JSONObject();
		try {
			License license = new License();
			license.setLicenseData(TempLicenseFile.getInstance().getLicenseData());
			license.setPublicKey(TempLicenseFile.getInstance().getPublicKey());
			LicenseService ls = (LicenseService) SpringContext.getBean("licenseService");
			List<String> parameters = read(ls, license);
			LicenseVerificator.canLicenseBeLoad(parameters);
			ls.save(withDates(license, parameters));
			LicenseAccessor.setLdToNull();
			request.setAttribute("auditSuccess", true);
			answer.put("success", true);
		} catch (LicenseException e) {
			answer.put("success", false);
			answer.put("errortext", e.getMessageTranslated());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			answer.put("success", false);
			answer.put("errortext", String.valueOf(e.getMessage()));
		}
		PrintWriter printWriter = response.getWriter();
		printWriter.print(answer);
		printWriter.close();
	}

	/**
	 * The row with its encrypted dates field as TrialTimerTask reads it: the license's created date
	 * (parameter 4), as created and as the last date seen.
	 */
	private static License withDates(License license, List<String> parameters) throws GeneralSecurityException, IOException {
		String created = parameters.get(4);
		license.setDates(TextCipher.encrypt(created + LicenseData.getDatesSeparator() + created).getBytes());
		return license;
	}

	/** The license's parameters; a license that can't be read (or nothing previewed) is invalid. */
	private static List<String> read(LicenseService ls, License license) throws LicenseInvalidException {
		try {
			if (license.getLicenseData() != null && license.getPublicKey() != null) {
				List<String> parameters = ls.readLicenseFromDB(license);
				if (parameters.size() == LicenseData.getNumberOfParams())
					return parameters;
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		throw new LicenseInvalidException();
	}
}
