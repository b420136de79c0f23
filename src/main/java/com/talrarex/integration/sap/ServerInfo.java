/*
 * Handles the serverInfo action: it checks the request parameters, builds key=value status lines
 * and sends them back as one semicolon-separated ASCII line or as HTML. The first try block only
 * records its outcome in statusCode, errorDescription and resultLines. The second try block turns
 * that state into the HTTP response. When contRep is given, the repository is resolved to a
 * document class and its description is added to the lines.
 */
package com.talrarex.integration.sap;

import com.talrarex.util.extension.SAPContentServerException;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;

public class ServerInfo implements ActionExecutor {

	public static Logger log = Logger.getLogger(ServerInfo.class);
	
	@Override
	public void execute(final HttpServletRequest request, final HttpServletResponse response, String servletMethod) {
		log.info("****************** SAPContentServer - serverInfo ******************");
		
		// The status starts at 500, so any path that leaves the first try block before the final
		// assignment of 200 keeps an error status.
		int statusCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
		String serverName = "SAP Content Server";
		String errorDescription = "";
		String resultAs = "ascii";
		List<String> resultLines = new ArrayList<String>();
		
		try {
			String pVersion = request.getParameter("pVersion");
			String contRep = request.getParameter("contRep");
			String aResultAs = request.getParameter("resultAs");
			
			log.debug("pVersion: " + pVersion);
			log.debug("contRep: " + contRep);
			log.debug("resultAs: " + aResultAs);

			// pVersion is the only mandatory parameter. A missing or whitespace-only value gives a
			// 400 with no body.
			if (StringUtils.isBlank(pVersion)) {
				statusCode = HttpServletResponse.SC_BAD_REQUEST;
				errorDescription = "URL nie definiuje poprawnie wszystkich obowiazkowych parametrow dla akcji serverInfo";
				
				throw new SAPContentServerException(errorDescription);
			}
			
			if (StringUtils.isNotBlank(aResultAs)) {
				resultAs = aResultAs;
			}
			// A blank resultAs keeps the default ascii. Any value other than ascii or html,
			// compared ignoring case, is rejected with a 400.
			if (!resultAs.equalsIgnoreCase("ascii") && !resultAs.equalsIgnoreCase("html")) {
				statusCode = HttpServletResponse.SC_BAD_REQUEST;
				errorDescription = "Nieakceptowana wartosc parametru resultAs";
				
				throw new SAPContentServerException(errorDescription);
			}
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String sDate = sdf.format(new Date(System.currentTimeMillis()));
			// The pattern has exactly one space, so index 0 holds the yyyy-MM-dd part and index 1
			// holds the HH:mm:ss part.
			String[] dateSplit = sDate.split(" ");
			
			resultLines.add("serverStatus=Running");
			resultLines.add("serverVendorId=Valdador s.c.");
			resultLines.add("serverVersion=3.1");
			resultLines.add("serverBulid=2014-06-01");
			resultLines.add("serverTime=" + dateSplit[1]);
			resultLines.add("serverDate=" + dateSplit[0]);
			resultLines.add("serverStatusDescription=ok");
			resultLines.add("pVersion=" + pVersion);

			if (StringUtils.isNotBlank(contRep)) {
				log.debug("Pobieranie repozytorium " + contRep);
				
				// getProperty returns the configured PLUSWORKFLOW_REPOSITORY value whenever it is
				// set and falls back to contRep only when it is not. With the property set, every
				// contRep resolves to the same document class.
				String docClassName = Shark.getInstance().getProperties().getProperty("PLUSWORKFLOW_REPOSITORY", contRep);
				DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
				DocumentClass documentClass = documentClassService.getDocumentClass(docClassName);
				// An unknown repository is reported as 500, not 400. The lines already collected
				// are dropped, because only a 200 writes a body.
				if (documentClass == null) {
					statusCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
					errorDescription = "Repozytorium wiedzy gospodarczej " + contRep + " nie istnieje w systemie";

					throw new SAPContentServerException(errorDescription);
				}
				else {
					resultLines.add("contRep=" + contRep);
					resultLines.add("contRepDescription=" + documentClass.getDescription());
					resultLines.add("contRepStatus=Running");
					resultLines.add("contRepStatusDescription=ok");
				}
			}
			
			statusCode = HttpServletResponse.SC_OK;
		}
		catch (SAPContentServerException contentServerException) {
			log.warn(contentServerException.getMessage());
		}
		catch (Exception exception) {
			statusCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
			errorDescription = "Blad serwera";
			
			log.error(exception.getMessage(), exception);
		}
		
		
		try {
			log.debug("Ustawianie parametrow odpowiedzi oraz kodu statusu odpowiedzi na " + statusCode);
			
			response.setStatus(statusCode);

			int contentLength = 0;
			
			response.setHeader("Server", serverName);
			
			// Error responses have no body. The description is carried only in the
			// X-ErrorDescription header.
			if (statusCode != HttpServletResponse.SC_OK) {
				response.setContentLength(contentLength);
				response.setContentType("text/html;charset=utf-8");
				response.setHeader("X-ErrorDescription", errorDescription);
			}
			else {
				if (resultAs.equalsIgnoreCase("ascii")) {
					log.debug("Generowanie odpowiedzi w postaci ascii");
					
					// Example: the lines serverStatus=Running and pVersion=0047 give the body
					// serverStatus=Running;pVersion=0047 followed by CRLF. The length is counted
					// in UTF-8 bytes, so a non-ASCII repository description still gets a correct
					// Content-Length.
					String responseText = StringUtils.join(resultLines, ";");
					byte[] responseBytes = (responseText + "\r\n").getBytes("UTF-8");
					contentLength = responseBytes.length;
					
					log.debug("Dlugosc odpowiedzi: " + contentLength);
					
					response.setContentType("text/html;charset=utf-8");
					response.setContentLength(contentLength);
					
					ServletOutputStream outputStream = response.getOutputStream();
					outputStream.write(responseBytes);
					
					outputStream.flush();
					outputStream.close();
				}
				else {
					log.debug("Generowanie odpowiedzi w postaci html");
					
					response.setContentType("text/html");
					
					PrintWriter out = response.getWriter();
					out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
					out.println("<HTML>");
					out.println("  <HEAD><TITLE>Info results</TITLE></HEAD>");
					out.println("  <BODY>");
					out.println("  </BODY>");
					out.println("</HTML>");
					
					out.flush();
					out.close();
				}
			}
		}
		catch (Exception exception) {
			log.error(exception.getMessage(), exception);
		}
	}

}
