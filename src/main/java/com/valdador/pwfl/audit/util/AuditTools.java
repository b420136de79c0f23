package com.valdador.pwfl.audit.util;

import com.valdador.pwfl.audit.object.FilterConfig;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Audit tools class containing static helper methods.
 */
public class AuditTools {

	/** Logger instance */
	public static Logger log = Logger.getLogger(AuditTools.class);

	/**
	 * Returns string duration value based on long value passed.
	 * 
	 * @param duration
	 *            duration represented by long value
	 * @return Duration string represented by long value passed.
	 */
	public static String getDurationValue(long duration) {
		// Splits a millisecond duration into days, hours, minutes, seconds and milliseconds. Each
		// unit is the total in that unit minus the whole count of the next larger unit. Example:
		// 3,723,045 ms gives "1:2:3.45". Fields are not zero-padded, so 45 ms prints as ".45", not
		// ".045".
		try {
			long days = TimeUnit.MILLISECONDS.toDays(duration);
			long hours = TimeUnit.MILLISECONDS.toHours(duration) - TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(duration));
			long minutes = TimeUnit.MILLISECONDS.toMinutes(duration) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration));
			long seconds = TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration));
			long miliseconds = TimeUnit.MILLISECONDS.toMillis(duration) - TimeUnit.SECONDS.toMillis(TimeUnit.MILLISECONDS.toSeconds(duration));
			
			// Leading zero units are dropped, starting from days. Middle units are kept even when
			// they are zero, for example "1:0:5.7".
			if (days > 0) {
				return days + ":" + hours + ":" + minutes + ":" + seconds + "." + miliseconds;			
			} else if (hours > 0) {				
				return hours + ":" + minutes + ":" + seconds + "." + miliseconds;
			} else if (minutes > 0) {				
				return minutes + ":" + seconds + "." + miliseconds;
			} else if (seconds > 0) {
				return seconds + "." + miliseconds;
			} else {				
				// Zero and negative durations both give "< 0.001". A negative duration yields
				// negative components, so it always ends up in this branch.
				if (miliseconds <= 0) {
					return "< 0.001";
				} else {
					return "0." + miliseconds;
				}				
			}			
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		// Reached only if the formatting above throws.
		return "0";
	}

	/**
	 * Joins the values of <b>tab</b>, skipping the first one.
	 * 
	 * @param tab
	 *            table of values
	 * @param mark
	 *            Separator between values
	 * @return String containing values given by <b>tab</b> (from the second
	 *         one on) and separated by <b>mark</b>.
	 */
	public static String joinTabValue(String[] tab, String mark) {
		StringBuilder buf = new StringBuilder("");

		// Starts at index 1, so the first element is always left out. An array of length 0 or 1
		// gives "". A null array throws NullPointerException.
		for (int i = 1; i < tab.length; i++) {
			buf.append(tab[i]);
			// The separator goes only between elements, never after the last one.
			if (i < tab.length - 1) {
				buf.append(mark);
			}
		}

		return buf.toString();
	}

	/**
	 * Method returns user's real name based on id passed.
	 * 
	 * @param userId
	 *            user id to find real name
	 * @return String with user's real name, or <b>userId</b> if it cannot be
	 *         read.
	 */
	@SuppressWarnings("unused")
	public static String getUserRealName(String userId) {

		// Any failure, including a missing Shark instance, returns the id itself, so callers
		// always get a non-exception result.
		UserGroupAdministration uga = null;

		try {
			uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
			return uga.getUserRealName(userId);
		} catch (Exception e) {
			return userId;
		}
	}

	/**
	 * Method returns XML Document parsed by DocumentBuilder based on
	 * InputStream.
	 * 
	 * @param inputStream
	 *            Input stream for extracting XML Document.
	 * @return XML Document contained in InputStream.
	 * @throws Exception
	 *             If any exception appears during parsing the DOC
	 */
	public static Document getXMLFromInputStream(InputStream inputStream) throws Exception {

		DocumentBuilderFactory documentBuilderFactory = null;
		InputStreamReader reader = null;
		InputSource inputSource = null;

		try {

			documentBuilderFactory = DocumentBuilderFactory.newInstance();

			// The stream is always decoded as UTF-8, whatever encoding the XML prolog declares.
			reader = new InputStreamReader(inputStream, "UTF-8");

			inputSource = new InputSource(reader);

			// Turns off loading of external DTDs and external entities, so parsing does not fetch
			// resources named in the document.
			documentBuilderFactory.setAttribute("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			return documentBuilderFactory.newDocumentBuilder().parse(inputSource);

		} catch (Exception e) {

			throw e;

		} finally {

			// Closing the reader also closes the caller's inputStream. An exception from close
			// replaces the result or any earlier exception.
			try {

				if (reader != null) {
					reader.close();
				}

			} catch (Exception e) {

				throw e;
			}
		}
	}
	
	/**
	 * Builds a filter configuration from the request parameters.
	 * 
	 * @param request
	 *            request carrying the filter parameters
	 * @return Filter configuration.
	 * @throws ParseException
	 *             If a date parameter has a wrong format
	 */
	public static FilterConfig buildFilterConfig(HttpServletRequest request) throws ParseException {
		
		// Blank parameters leave the matching filter fields unset. Dates are parsed with the
		// server's default time zone in the "yyyy-MM-dd HH:mm" format, for example "2020-01-31
		// 14:05". A wrong date format throws ParseException, and a non-numeric duration throws
		// NumberFormatException.
		FilterConfig filterConfig = new FilterConfig();
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		
		String auditType = request.getParameter("auditType");
		
		String auditStartedFrom = request.getParameter("auditStartedFrom");
		String auditStartedTo = request.getParameter("auditStartedTo");
		
		String auditStoppedFrom = request.getParameter("auditStoppedFrom");
		String auditStoppedTo = request.getParameter("auditStoppedTo");
		
		String auditDurationFrom = request.getParameter("auditDurationFrom");
		String auditDurationTo = request.getParameter("auditDurationTo");
		
		String auditSuccess = request.getParameter("auditSuccess");
		
		filterConfig.setUserId(request.getParameter("userId"));
		filterConfig.setIpAddress(request.getParameter("ipAddress"));
		filterConfig.setThreadId(request.getParameter("threadId"));

		if (StringUtils.isNotBlank(auditType)) {
			// Several audit types can be sent in one parameter, separated by ";". Empty pieces
			// between two separators are kept as empty strings, but trailing empty pieces are
			// dropped by split.
			String[] auditTypeSplit = auditType.split(";");
			filterConfig.setAuditTypes(buildAuditTypesList(auditTypeSplit));
		}
		
		if (StringUtils.isNotBlank(auditStartedFrom)) {
			filterConfig.setAuditStartedFrom(sdf.parse(auditStartedFrom).getTime());
		}

		if (StringUtils.isNotBlank(auditStartedTo)) {
			filterConfig.setAuditStartedTo(sdf.parse(auditStartedTo).getTime());
		}

		if (StringUtils.isNotBlank(auditStoppedFrom)) {
			filterConfig.setAuditStoppedFrom(sdf.parse(auditStoppedFrom).getTime());
		}

		if (StringUtils.isNotBlank(auditStoppedTo)) {
			filterConfig.setAuditStoppedTo(sdf.parse(auditStoppedTo).getTime());
		}
		
		if (StringUtils.isNotBlank(auditDurationFrom)) {
			filterConfig.setAuditDurationFrom(Long.parseLong(auditDurationFrom));
		}

		if (StringUtils.isNotBlank(auditDurationTo)) {
			filterConfig.setAuditDurationTo(Long.parseLong(auditDurationTo));
		}

		// Any value other than AUDIT_ALL is read with Boolean.parseBoolean, so anything but a
		// case-insensitive "true" filters for failures.
		if (StringUtils.isNotBlank(auditSuccess)) {
			if (auditSuccess.compareTo(AuditConstants.allAuditsId) != 0) {
				filterConfig.setAuditSuccess(Boolean.parseBoolean(auditSuccess));
			}
		}
		
		return filterConfig;
	}
	
	private static List<String> buildAuditTypesList(String[] auditTypesTable) {
		List<String> auditTypes = new ArrayList<String>();
		for (String auditType : auditTypesTable) {
			auditTypes.add(auditType);
		}
		return auditTypes;
	}

};
