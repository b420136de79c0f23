/*
 * Checks that the documents attached to a workflow process meet a list of count rules, and reports
 * the outcome as JSON. doPost validates the request and picks one of three document scopes:
 * documents added in the given activity, documents added in any activity sharing its definition,
 * or the whole process. Then, for each rule, it counts the documents of the named document class
 * whose file name matches an optional regex. The two private filters narrow the activity-linked
 * list by running one Hibernate criteria query per document. The first rule that fails ends the
 * check with its message, and the finally block writes success and message in every outcome.
 */
package com.talrarex.servlet.extension.CUF;

import com.talrarex.CUF.util.extension.CUFException;
import com.talrarex.util.json.extjs.gson.GsonCustomUtils;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.util.ComponentFactory;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityDocument;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.json.JSONObject;

public class VerifyProcessDocuments extends HttpServlet {
	public static Logger log = Logger.getLogger(VerifyProcessDocuments.class);
	private static final long serialVersionUID = 1L;

	/**
	 * GET is handled exactly like POST, so the same parameters may arrive in the query string.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		log.trace("************************* VerifyProcessDocuments Servlet ****************************");
		PrintWriter printWriter = null;
		JSONObject jsObj = null;
		GsonCustomUtils gsonCustomUtils = null;
		// These defaults matter because the finally block reads bSuccess and answerMessage on
		// every path; they stay false and empty only if an Error escapes both catch blocks.
		boolean bSuccess = false;
		String answerMessage = "";
		List<Map<String, String>> conditions = null;
		
		try {
			/*
			 * Pobieranie potrzebnych parametrow
			 */

			String processId = request.getParameter("processId");
			String activityId = request.getParameter("activityId");
			String addHere = request.getParameter("addHere");
			boolean bAddHere = false;
			String addInActivity = request.getParameter("addInActivity");
			boolean bAddInActivity = false;
			
			String toVerify = request.getParameter("toVerify");
			
			
			/*
			 * Walidacja parametrow
			 */

			if (StringUtils.isBlank(processId)) {
				throw new CUFException("Brak identyfikatora procesu.");
			}

			if (StringUtils.isBlank(activityId)) {
				throw new CUFException("Brak identyfikatora zadania.");
			}

			if (StringUtils.isBlank(toVerify)) {
				throw new CUFException("Nie określono warunków do sprawdzenia.");
			}
			
			gsonCustomUtils = new GsonCustomUtils();
			// Each map is one rule, read by the loop below through the keys docClassName,
			// noOfDocs, regex and conditionType.
			conditions = gsonCustomUtils.getMapDataForExtJsonStore(toVerify);
			
			log.info("Pobieranie dokumentow podpietych do procesu");
			
			/*
			 * Pobieranie dokumentow
			 */
			
			if ((addHere != null) && (addHere.equalsIgnoreCase("true"))){
				bAddHere = true;
			} else if ((addInActivity != null) && (addInActivity.equalsIgnoreCase("true"))){
				bAddInActivity = true;
			}
			
			// The activity is loaded in every scope because stage scope needs its definition id
			// and the failure prefix needs its name.
			Activity activity = ServiceFactory.getActivityService()
					.getActivity(processId, activityId, new String[] {});	
			
			List<WfDocument> docs = null;
			
			// Stage scope starts from the documents of this activity and keeps those recorded as
			// added in any activity of the process with the same definition id.
			if (!bAddHere && bAddInActivity) {			
				String activityDefId = activity.getActivityDefinitionId();
				log.info("Wyszukuje zadania dodane na etapie: "+activityDefId);
				docs = FinderFactory.getDocumentFinder()
					.getDocumentsFromActivity(processId, activityId,
							new String[] { "documentClass" });
				docs = filterAddedInStage(docs, processId, activityDefId);
				log.info("Znaleziono " + docs.size() + " dokumentów podłączonych na etapie: " + activityDefId);
			} else if (bAddHere){
				log.info("Wyszukuje zadania dodane w zadaniu: "+activityId);
				docs = FinderFactory.getDocumentFinder()
					.getDocumentsFromActivity(processId, activityId,
							new String[] { "documentClass" });
				docs = filterAddedInActivity(docs, processId, activityId);
				log.info("Znaleziono " + docs.size() + " dokumentów podłączonych w zadaniu: " + activityId);
			} else {
				log.info("Wyszukuje zadania dodane w procesie: "+processId);
				docs = FinderFactory.getDocumentFinder()
					.getDocumentsFromProcess(processId,
							new String[] { "documentClass" });
				log.info("Znaleziono " + docs.size() + " dokumentów podłączonych do procesu: " + processId);
			}
			
			DocumentClassService dcs = ServiceFactory.getDocumentClassService();

			// Rules are checked in list order, and an empty list passes with message ok. The first
			// failing rule throws, so later rules are not evaluated.
			for (Map<String, String> condition : conditions) {
				String docClassName = condition.get("docClassName");
				log.info("Szukana klasa dokumentów: "+docClassName);
				DocumentClass docClassTable = dcs.getDocumentClass(docClassName, new String[] {});
				
				// A class name unknown to the service skips the rule silently, so such a rule
				// never fails the check.
				if (docClassTable == null) {
					continue;
				}

				String noOfDocs = condition.get("noOfDocs");
				// A missing or non-numeric noOfDocs makes parseInt throw NumberFormatException,
				// which the generic catch turns into the general error message.
				int iNoOfDocs = Integer.parseInt(noOfDocs);
				// Zero is rejected too. Because this is a plain Exception, the client gets the
				// general error message, not the text built here.
				if (iNoOfDocs <= 0) {
					throw new Exception("Ujemna wartosc noOfDocs dla klasy dokumentow "+docClassName);
				}
				String regex = condition.get("regex");
				String conditionType = condition.get("conditionType");
				boolean bRegexDefined = false;
				if (StringUtils.isNotBlank(regex)) {
					bRegexDefined = true;
				}
				// A blank conditionType is treated as an exact-count rule.
				if (StringUtils.isBlank(conditionType)) {
					conditionType = "=";
				}
				int iFoundDocs = 0;
				
				// Counts documents whose class name equals docClassName exactly; when a regex is
				// set, only those whose file name matches are counted. Example: three documents of
				// the class named a.pdf, b.pdf and c.txt, with regex .*\.pdf, give a count of 2.
				for (WfDocument doc : docs) {
					String thisFileDocClassName = doc.getFile().getDocumentClass().getName();
					log.info("Id znalezionego pliku: "+doc.getFile().getId());
					log.info("Klasa znalezionego dokumentu: "+thisFileDocClassName);
					if (thisFileDocClassName.compareTo(docClassName) == 0) {
						if (bRegexDefined) {
							WfFile file = doc.getFile();
							String fileName = file.getFileName();
							// When a regex is set, a blank file name is skipped without being
							// counted or logged.
							if (StringUtils.isBlank(fileName)) {
								continue;
							}

							// matches() requires the whole file name to fit the pattern, not just
							// a substring. The pattern is recompiled for each document, and an
							// invalid one ends the request with the general error message.
							Pattern pattern = Pattern.compile(regex);
							Matcher matcher = pattern.matcher(fileName);
							if (matcher.matches()) {
								iFoundDocs+=1;
							} else {
								log.warn("Dokument o nazwie " + fileName
										+ " podlaczony do klasy dokumentow o nazwie " + docClassName 
										+ " nie spelnia wymogow wyrazenia regualrnego "+regex);
							}
						} else {
							iFoundDocs += 1;
						}
					} else {
						log.info("Dokument o id: " + doc.getFile().getId() + " nie należy do klasy: "+docClassName);
					}
				}
				

				String resultMessage = "";
				String noDocsMessage = "";
				if (iFoundDocs == 0) {
					if (bRegexDefined) {
						noDocsMessage = "Nie podłączono żadnego dokumentu spełniającego wymagania do klasy dokumentów o nazwie "
								+ docClassName + ".";
					} else {
						noDocsMessage = "Nie podłączono żadnego dokumentu do klasy dokumentów o nazwie "
								+ docClassName + ".";
					}
				}

				// Each operator acts as a limit on the found count, as the failure texts state: >
				// passes only when found < noOfDocs. Example: with noOfDocs 3, finding 3 fails and
				// finding 2 passes.
				if (conditionType.compareTo(">") == 0) {
					if (!(iFoundDocs < iNoOfDocs)) {
						if (bRegexDefined) {
							resultMessage = "Do klasy dokumentów o nazwie "
									+ docClassName + " podłączono "
									+ iFoundDocs
									+ " dokumentów spełniających wymagania. Do tej klasy dokumentów wymagane jest podłączenie mniej niż "
									+ iNoOfDocs + " dokumentów.";
						} else {
							resultMessage = "Do klasy dokumentów o nazwie "
									+ docClassName + " podłączono "
									+ iFoundDocs
									+ " dokumentów. Do tej klasy dokumentów wymagane jest podłączenie mniej niż "
									+ iNoOfDocs + " dokumentów.";
						}
					}
				} else if (conditionType.compareTo(">=") == 0) {
					// >= passes when found <= noOfDocs; with noOfDocs 2, finding 3 fails.
					if (iFoundDocs > iNoOfDocs) {
						if (bRegexDefined) {
							resultMessage = "Do klasy dokumentów o nazwie "
									+ docClassName + " podłączono "
									+ iFoundDocs
									+ " dokumentów spełniających wymagania. Do tej klasy dokumentów wymagane jest podłączenie co najwyżej "
									+ iNoOfDocs + " dokumentów spełniających wymagania.";
						} else {
							resultMessage = "Do klasy dokumentów o nazwie "
									+ docClassName + " podłączono "
									+ iFoundDocs
									+ " dokumentów. Do tej klasy dokumentów wymagane jest podłączenie co najwyżej "
									+ iNoOfDocs + " dokumentów spełniających wymagania.";
						}
					}
				} else if (conditionType.compareTo("<") == 0) {
					// < passes only when found > noOfDocs; with noOfDocs 2, finding exactly 2
					// fails.
					if (!(iFoundDocs > iNoOfDocs)) {
						if (bRegexDefined) {
							resultMessage = "Do klasy dokumentów o nazwie "
									+ docClassName + " podłączono "
									+ iFoundDocs
									+ " dokumentów spełniających wymagania. Do tej klasy dokumentów wymagane jest podłączenie więcej niż "
									+ iNoOfDocs + " dokumentów spełniających wymagania.";
						} else {
							resultMessage = "Do klasy dokumentów o nazwie "
									+ docClassName + " podłączono "
									+ iFoundDocs
									+ " dokumentów. Do tej klasy dokumentów wymagane jest podłączenie więcej niż "
									+ iNoOfDocs + " dokumentów.";
						}
					}
				} else if (conditionType.compareTo("<=") == 0) {
					// <= passes when found >= noOfDocs; with noOfDocs 2, finding 1 fails.
					if (iFoundDocs < iNoOfDocs) {
						if (bRegexDefined) {
							resultMessage = "Do klasy dokumentów o nazwie "
									+ docClassName + " podłączono "
									+ iFoundDocs
									+ " dokumentów spełniających wymagania. Do tej klasy dokumentów wymagane jest podłączenie co najmniej "
									+ iNoOfDocs + " dokumentów spełniających wymagania.";
						} else {
							resultMessage = "Do klasy dokumentów o nazwie "
									+ docClassName + " podłączono "
									+ iFoundDocs
									+ " dokumentów. Do tej klasy dokumentów wymagane jest podłączenie co najmniej "
									+ iNoOfDocs + " dokumentów.";
						}
					}
				} else if (conditionType.compareTo("!=") == 0) {
					// != fails only when the found count equals noOfDocs.
					if (!(iFoundDocs != iNoOfDocs)) {
						if (bRegexDefined) {
							resultMessage = "Do klasy dokumentów o nazwie "
									+ docClassName + " podłączono "
									+ iFoundDocs
									+ " dokumentów spełniających wymagania. Do tej klasy dokumentów wymagane jest podłączenie liczby różnej od "
									+ iNoOfDocs + " dokumentów spełniających wymagania.";
						} else {
							resultMessage = "Do klasy dokumentów o nazwie "
									+ docClassName + " podłączono "
									+ iFoundDocs
									+ " dokumentów. Do tej klasy dokumentów wymagane jest podłączenie liczby różnej od "
									+ iNoOfDocs + " dokumentów.";
						}
					}
				} else {
					// This branch handles = and any unrecognised operator text, and passes only on
					// an exact match.
					if (iFoundDocs != iNoOfDocs) {
						if (bRegexDefined) {
							resultMessage = "Do klasy dokumentów o nazwie "
									+ docClassName + " podłączono "
									+ iFoundDocs
									+ " dokumentów spełniających wymagania. Do tej klasy dokumentów wymagane jest podłączenie dokładnie "
									+ iNoOfDocs + " dokumentów spełniających wymagania.";
						} else {
							resultMessage = "Do klasy dokumentów o nazwie "
									+ docClassName + " podłączono "
									+ iFoundDocs
									+ " dokumentów. Do tej klasy dokumentów wymagane jest podłączenie dokładnie "
									+ iNoOfDocs + " dokumentów.";
						}
					}
				}

				// When a rule fails with nothing found, the shorter no-documents text replaces the
				// count text. noDocsMessage is empty only when something was found, so it is never
				// used in that case.
				if (iFoundDocs == 0 && resultMessage.compareTo("") != 0) {
					resultMessage = noDocsMessage;
				}

				if (resultMessage.compareTo("") != 0) {
					// The scope prefix lowercases the message's first letter: "Do klasy ..."
					// becomes "W tym zadaniu do klasy ..." in activity scope, or "Na etapie
					// <activity name> do klasy ..." in stage scope. Process scope leaves the
					// message unchanged.
					if (bAddHere) {
						resultMessage = "W tym zadaniu "
								+ resultMessage.substring(0, 1).toLowerCase()
								+ resultMessage.substring(1,
										resultMessage.length());
					} else if (bAddInActivity) {
						String currentActivityName = activity.getName();
						resultMessage = "Na etapie "+currentActivityName+" "
								+ resultMessage.substring(0, 1).toLowerCase()
								+ resultMessage.substring(1,
										resultMessage.length());
					}

					// Throwing stops the rule loop, and the catch below turns this message into
					// the response.
					throw new CUFException(resultMessage);
				}
			}
			
			log.info("Zweryfikowano pozytywnie dokumenty podlaczone do procesu");
			bSuccess = true;
			answerMessage = "ok";
		}
		catch (CUFException e) {
			bSuccess = false;
			answerMessage = e.getMessage();
			log.warn(answerMessage);
		} catch (Exception e) {
			bSuccess = false;
			answerMessage = "Błąd podczas weryfikacji dokumentów podłączonych do procesu.";
			log.error(e.getMessage(), e);
		} finally {
			// This block runs on every path and writes one JSON line with success and message;
			// errors while writing are only logged.
			try {
				jsObj = new JSONObject();
				jsObj.put("success", bSuccess);
				jsObj.put("message", answerMessage);
				response.setContentType("text/html;charset=UTF-8");
				printWriter = response.getWriter();
				printWriter.println(jsObj.toString());
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			// The close sits outside the inner try so the writer is released even when printing
			// fails after getWriter succeeded.
			if (printWriter != null) {
				printWriter.close();
			}
		}
	}
	
	
	/**
	 * Returns a new list, in input order, of the documents that addedInActivity confirms. It runs
	 * one query per document, so cost grows with the list size.
	 */
	private List<WfDocument> filterAddedInActivity(List<WfDocument> docs,
			String processId, String activityId) {
		List<WfDocument> list = new ArrayList<WfDocument>();
		for (WfDocument wfDocument : docs) {
			if (addedInActivity(wfDocument, processId, activityId)) {
				list.add(wfDocument);
			}
		}
		return list;
	}
	
	/**
	 * Works like filterAddedInActivity but checks by activity definition id, which the caller
	 * passes in the activityId parameter.
	 */
	private List<WfDocument> filterAddedInStage(List<WfDocument> docs,
			String processId, String activityId) {
		List<WfDocument> list = new ArrayList<WfDocument>();
		for (WfDocument wfDocument : docs) {
			if (addedInActivityDef(wfDocument, processId, activityId)) {
				list.add(wfDocument);
			}
		}
		return list;
	}
	
	/**
	 * Returns true when at least one ActivityDocument row marks this document's file as added
	 * here, in the given activity of the given process.
	 */
	private boolean addedInActivity(WfDocument wfDocument, String processId, String activityId) {
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityDocument.class);
		// The ordering does not affect the result, which only tests whether any row exists.
		dc.addOrder(Order.asc("date"));
		dc.add(Restrictions.eq("addedHere", true));
		dc.createAlias("process", "process");
		dc.add(Restrictions.eq("process.processId", processId));
		dc.createAlias("activity", "activity", JoinType.LEFT_OUTER_JOIN);
		// Because equality is applied to the left-joined activity, rows without an activity never
		// match.
		dc.add(Restrictions.eq("activity.activityId", activityId));
		dc.createAlias("version", "version", JoinType.LEFT_OUTER_JOIN);
		dc.createAlias("version.file", "version.file",
				JoinType.LEFT_OUTER_JOIN);
		dc.createAlias("version.newestFile", "version.newestFile",
				JoinType.LEFT_OUTER_JOIN);
		// Only a record whose version's newest file id equals this document's file id counts.
		dc.add(Restrictions.eq("version.newestFile.id", wfDocument.getFile()
				.getId()));

		QueryExecutor qe = ComponentFactory.getQueryExecutor();
		List<ActivityDocument> files = qe.findByCriteria(dc);
		// No row means the document was not added in this activity, so it is left out of the
		// filtered list.
		if (files.isEmpty()) {
			log.warn("Nie znalezono dokumentu dla: aId=" + activityId + " fileId="
					+ wfDocument.getFile().getId());
			return false; // jesli plik nie byl dodany czynnoscia, przechodzimy dalej
		}
		return true;
	}
	
	/**
	 * Runs the same query as addedInActivity, except that the activity is matched by its
	 * definition id. As a result, a document added in any activity of that definition within the
	 * process qualifies.
	 */
	private boolean addedInActivityDef(WfDocument wfDocument, String processId,
			String activityDefId) {
		DetachedCriteria dc = DetachedCriteria.forClass(ActivityDocument.class);
		dc.addOrder(Order.asc("date"));
		dc.add(Restrictions.eq("addedHere", true));
		dc.createAlias("process", "process");
		dc.add(Restrictions.eq("process.processId", processId));
		dc.createAlias("activity", "activity", JoinType.LEFT_OUTER_JOIN);
		dc.add(Restrictions.eq("activity.activityDefinitionId", activityDefId));
		dc.createAlias("version", "version", JoinType.LEFT_OUTER_JOIN);
		dc.createAlias("version.file", "version.file",
				JoinType.LEFT_OUTER_JOIN);
		dc.createAlias("version.newestFile", "version.newestFile",
				JoinType.LEFT_OUTER_JOIN);
		dc.add(Restrictions.eq("version.newestFile.id", wfDocument.getFile()
				.getId()));

		QueryExecutor qe = ComponentFactory.getQueryExecutor();
		List<ActivityDocument> files = qe.findByCriteria(dc);
		if (files.isEmpty()) {
			log.warn("Nie znalezono dokumentu dla: actDefId=" + activityDefId + " fileId="
					+ wfDocument.getFile().getId());
			return false; // jesli plik nie byl dodany czynnoscia, przechodzimy dalej
		}
		return true;
	}

}
