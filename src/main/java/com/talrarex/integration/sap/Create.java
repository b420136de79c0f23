/*
 * Stores documents sent by SAP content-server create requests into an archive repository. After an
 * optional signed-URL check through AdminContRep.isSigned and parameter validation, the SAP
 * repository name is translated and must already exist. A POST multipart body adds each part as
 * its own document, while a PUT stores the raw body when compId is data; each document gets docId,
 * pVersion and docProt index values from buildIndexes and goes through addDocumentToArchive, which
 * also triggers the repository's archive actions. Success sends 201 with an empty body; any other
 * status sends the error text as body and as X-ErrorDescription header.
 */
package com.talrarex.integration.sap;

import com.talrarex.util.documents.DocumentEventTypes;
import com.talrarex.util.extension.SAPContentServerException;
import com.talrarex.util.extension.SAPContentServerTools;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassActionService;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassIndexFinder;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.CoreServiceFactory;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;

public class Create implements ActionExecutor
{
	public static Logger log = Logger.getLogger(Create.class);

	/**
	 * As in AdminContRep, a SAPContentServerException keeps the status set before it, other
	 * exceptions become 500, and nothing is thrown to the caller.
	 */
	public void execute(HttpServletRequest request, 
						HttpServletResponse response, 
						String servletMethod)
	{	
		log.info("****************** SAPContentServer - create ("+servletMethod+") ******************");
		
		int statusCode = 500;
		String errorDescr = "";
		
		try
		{
			String pVersion = request.getParameter("pVersion");
			String contRep = request.getParameter("contRep"); 
			String docId = request.getParameter("docId");
			String docProt = request.getParameter("docProt");
			String accessMode = request.getParameter("accessMode");
			String authId = request.getParameter("authId");
			String expiration = request.getParameter("expiration");
			String secKey = request.getParameter("secKey");
			int headerContentLength = request.getContentLength();
			
			log.debug("pVersion: " + pVersion);
			log.debug("contRep: " + contRep);
			log.debug("docId: " + docId);
			log.debug("docProt: " + docProt);
			log.debug("accessMode: " + accessMode);
			log.debug("authId: " + authId);
			log.debug("expiration: " + expiration);
			log.debug("secKey: " + secKey);
			log.debug("Content-Length: " + headerContentLength);

			// jesli przesylany klucz secKey, to musza byc przeslane parametry accessMode, authId i expiration, a secKey musi byc podpisem certyfikatem z certSet
			if (StringUtils.isNotBlank(secKey))
			{
				// Only when secKey is present must accessMode, authId and expiration be non-blank
				// and the signature valid; without secKey no authorization check runs.
				if (StringUtils.isBlank(accessMode) || StringUtils.isBlank(authId) || StringUtils.isBlank(expiration) || !AdminContRep.isSigned(request))
				{
					// jesli niepoprawne parametry autoryzacji
					statusCode = 401;
					errorDescr = "Nieautoryzowany dostep";
					throw new SAPContentServerException(errorDescr);
				}
			}
			
			// test na obecnosc wszystkich obowiazkowych parametrow w URL
			if (StringUtils.isBlank(pVersion) || StringUtils.isBlank(contRep) || StringUtils.isBlank(docId) || ((accessMode != null) && !(accessMode.equalsIgnoreCase("c"))))
			{
				// accessMode is optional, but when present it must be c, case-insensitively;
				// accessMode=r, for example, gives 400.
				statusCode = 400;
				errorDescr = "URL nie definiuje poprawnie wszystkich obowiazkowych parametrow dla akcji create";
				throw new SAPContentServerException(errorDescr);
			}
			
			log.info("Translacja repozytorium "+contRep+" z SAP na repozytorium systemu PlusWorkflow");
			// The configured PLUSWORKFLOW_REPOSITORY value, when set, replaces every contRep;
			// contRep is used as the name only when the property is unset.
			String docClassName = Shark.getInstance().getProperties().getProperty("PLUSWORKFLOW_REPOSITORY", contRep);
			
			// contRep was already checked, so this is blank only when the property is configured
			// with a blank value, reported as a server-side 500.
			if (StringUtils.isBlank(docClassName))
			{
				statusCode = 500;
				errorDescr = "Niepoprawna translacja repozytirum SAP na repozytorium PlusWorkflow";
				throw new SAPContentServerException(errorDescr);
			}
			
			log.info("Repozytorium po translacji: " + docClassName);
			
			// test istnienia repozytorium w systemie Content Server
			DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
			DocumentClass documentClass = documentClassService.getDocumentClass(docClassName);
			
			// Create never makes the repository itself; that is done by adminContRep with
			// operation create.
			if (documentClass == null) // repozytorium nie istnieje - zwrot ServerError
			{
				statusCode = 404;
				errorDescr = "Repozytorium " + contRep + " nie istnieje w systemie";
				throw new SAPContentServerException(errorDescr);
			}
			
			log.debug("W Content Server istnieje repozytorium " + contRep);
			
			// metoda POST => dodanie kazdej czesci multipart jako dokumentu w repozytorium
			if (servletMethod.equalsIgnoreCase("POST"))
			{
				String contentType = request.getContentType();
				String boundary = StringUtils.substringAfter(contentType, "boundary=");
				if (StringUtils.contains(boundary, ";")) boundary = StringUtils.substringBefore(boundary, ";");
				if (StringUtils.contains(boundary, " ")) boundary = StringUtils.substringBefore(boundary, " ");
				
				log.debug("Wywolanie metody POST");
				log.debug("Content-Type: " + contentType);
				log.debug("Boundary: " + boundary);
				
				// dodawanie dokumentu do systemu za pomoca API
				Long documentClassId = documentClass.getId();
				
				// The index map is built once and shared by every part, so all documents from one
				// request carry the same docId, pVersion and docProt; docProt may be null here,
				// since only the PUT path applies a default.
				Map<Long, Object> indexes = buildIndexes(documentClassId, docId, pVersion, docProt);
				
				// MultipartStream adds the leading dashes and line break to the boundary itself,
				// so only the bare boundary value is passed.
				MultipartStream multipartStream = new MultipartStream(request.getInputStream(), boundary.getBytes("UTF-8"));
				// skipPreamble returns false when no part follows, so a body without parts
				// archives nothing yet still yields 201.
				boolean hasNext = multipartStream.skipPreamble();
				while(hasNext)
				{
					log.debug("Dodawanie dokumentu do archiwum");
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					ByteArrayInputStream bais = null;
					
					try
					{
						String headers = multipartStream.readHeaders();
						// Each part body is fully buffered in memory before it is archived.
						multipartStream.readBodyData(baos);
						
						// wyluskanie content-type
						String documentContentType = StringUtils.substringAfter(headers, "Content-Type:");
						// The type is the text after the first "Content-Type:" in the part
						// headers, matched case-sensitively; with "Content-Type:
						// application/pdf\r\nX-compId: data" a newline survives the trim, so the
						// value is cut to "application/pdf". A part without that header gives an
						// empty value and thus the txt extension.
						documentContentType = StringUtils.trim(documentContentType);
						bais = new ByteArrayInputStream(baos.toByteArray());
						// test obecnosci information-line
						if (StringUtils.contains(documentContentType, "\n")) 
						{
							documentContentType = StringUtils.substringBefore(documentContentType, "\n");
							documentContentType = StringUtils.replace(documentContentType, "\r", "");
						}
						log.debug("Content-type dla dokumentu: " + documentContentType);
						String ext = getFileExtension(documentContentType);
						log.debug("Rozszerzenie pliku dokumentu: " + ext);
						// Every part is stored under the same file name docId.ext with docId as
						// description.
						addDocumentToArchive(documentClassId, docId+"."+ext, docId, bais, indexes);
					} catch (Exception e) {
						log.error(e.getMessage(), e);
						// Rethrowing stops the loop and ends as 500, but parts archived before the
						// failing one stay in the repository.
						throw e;
					} finally {
						IOUtils.closeQuietly(baos);
						IOUtils.closeQuietly(bais);
					}
					// readBoundary returns true while another part follows and false after the
					// closing boundary.
					hasNext = multipartStream.readBoundary();
				}
				
				statusCode = 201;
			}
			else if (servletMethod.equalsIgnoreCase("PUT"))
			{
				String compId = request.getParameter("compId");
				String contentType = request.getContentType();
				log.debug("compId: " + compId);
				
				// test na obecnosc parametrow w URL
				if (StringUtils.isBlank(compId))
				{
					statusCode = 400;
					errorDescr = "URL nie definiuje parametru compId niezbednego w metodzie PUT";
					throw new SAPContentServerException(errorDescr);
				}
				
				log.debug("Pobieranie danych komponentu " + compId);
				if (compId.equalsIgnoreCase("data")) // obsluga przesyalnia komponentu data
				{
					// Only the PUT path supplies this default when docProt is absent.
					if (docProt == null) docProt = "crud"; // domyslna wartosc hasla ochrony dokumentu
					
					// The extension comes from the request's own Content-Type, as a PUT body is a
					// single component.
					String ext = getFileExtension(contentType);
					// dodawanie dokumentu do systemu za pomoca API
					Long documentClassId = documentClass.getId();
					
					Map<Long, Object> indexes = buildIndexes(documentClassId, docId, pVersion, docProt);
					// The request stream is passed straight to the archive without being buffered
					// here.
					addDocumentToArchive(documentClassId, docId+"."+ext, docId, request.getInputStream(), indexes);
					
					log.debug("Komponent data w dokumencie o identyfikatorze "+docId+" poprawnie stworzony w repozytorium " + contRep);
					statusCode = 201;
				} else if (compId.equalsIgnoreCase("descr")) {
					// Both descr and note always answer 403 because no document exists yet to hold
					// them; any other unknown compId gives 400.
					statusCode = 403; // nie ma jeszcze dokumentu DocDescr w repozytorium - ServerError
					errorDescr = "Obiekt dokumentu o identyfikatorze "+docId+" nie istnieje w repozytorium "+contRep+". Nie mozna utworzyc komponentu "+compId;
					throw new SAPContentServerException(errorDescr);
				} else if (compId.equalsIgnoreCase("note")) {
					statusCode = 403; // nie ma jeszcze dokumentu DocNote w repozytorium - ServerError
					errorDescr = "Obiekt dokumentu o identyfikatorze "+docId+" nie istnieje w repozytorium "+contRep+". Nie mozna utworzyc komponentu "+compId;
					throw new SAPContentServerException(errorDescr);
				} else { // niepoprawna wartosc ? nie ma takiego komponentu
					statusCode = 400;
					errorDescr = "Niepoprawna wartosc identyfikatora komponentu w URL";
					throw new SAPContentServerException(errorDescr);
				}
			}
			else
			{ 
				// metoda nie zdefiniowana w POST lub PUT
				statusCode = 400;
				// Methods are matched case-insensitively, so only POST and PUT in any letter case
				// get past this point.
				errorDescr = "Metoda " + servletMethod + " nie jest akceptowana przez akcje create";
				throw new SAPContentServerException(errorDescr);
			}
		} catch (SAPContentServerException e) {
			log.warn(e.getMessage());
		} catch (Exception e) {
			statusCode = 500;
			errorDescr = "Blad serwera";
			log.error(e.getMessage(), e);
		}
		
		try
		{
			log.debug("Ustawianie parametrow odpowiedzi oraz kodu statusu odpowiedzi na " + statusCode);
			response.setStatus(statusCode);
			int contentLength = 0;
			// The error body is the description plus CRLF in UTF-8, and Content-Length counts
			// those same bytes; a 201 declares length 0 and writes nothing.
			byte[] errorBody = (errorDescr + "\r\n").getBytes("UTF-8");
			if (statusCode != 201) contentLength = errorBody.length;
			
			// ustawienie Content-Length
			response.setContentLength(contentLength);
			
			// ustawianie naglowkow odpowiedzi
			response.setHeader("Server", "SAP Content Server");
			
			if (statusCode != 201)
			{
				// wysylanie informacji o bledzie => ustawienie zawartosci jako HTML
				response.setContentType("text/html;charset=utf-8");
				
				// naglowek X-ErrorDescription
				response.setHeader("X-ErrorDescription", errorDescr);
				
				ServletOutputStream outputStream = response.getOutputStream();
				outputStream.write(errorBody);
				outputStream.flush();
				outputStream.close();
			}
		} catch (Exception e) {
			// Write failures are only logged, as the status may already be committed.
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Falls back to txt for a blank content type or an empty lookup result; when the lookup
	 * returns a semicolon-separated list such as "jpg;jpeg", only the first entry "jpg" is kept.
	 */
	private String getFileExtension(String contentType)
	{
		// proba ustalenia rozszerzenia z content-type - domyslnie txt
		String ext = "txt";
		if (StringUtils.isNotBlank(contentType))
		{
			String allExts = SAPContentServerTools.getExtFromMIME(contentType);
			if (StringUtils.isNotBlank(allExts))
			{
				ext = allExts.split(";")[0]; // bierzemy pierwsze - glowne
			}
		}
		
		return ext;
	}
	
	/**
	 * Reads the repository's index definitions and maps the ids of the docId, pVersion and docProt
	 * indexes to the request values, so the repository must define indexes under those names for
	 * the values to land on them.
	 */
	private Map<Long, Object> buildIndexes(Long documentClassId, String docId, String pVersion, String docProt)
	{
		// pobranie nazw indeksow zdefiniowanych dla repozytorium
		DocumentClassIndexFinder documentClassIndexFinder = FinderFactory.getDocumentClassIndexFinder();
    	List<DocumentClassIndex> docClassIndexes = documentClassIndexFinder.findByDocumentClass(documentClassId);

    	// przypisanie wartosci parametrow do indeksow dokumentu
    	Map<Long, Object> indexes = new HashMap<Long, Object>();
    	indexes.put(SAPContentServerTools.getIndexIdByName(docClassIndexes, "docId"), docId); // indeks docId
    	indexes.put(SAPContentServerTools.getIndexIdByName(docClassIndexes, "pVersion"), pVersion); // indeks pVersion
    	indexes.put(SAPContentServerTools.getIndexIdByName(docClassIndexes, "docProt"), docProt); // indeks docProt
    	
    	return indexes;
	}
	
	/**
	 * Adds the stream as a new document rather than a new version, under the fixed user admin,
	 * then runs the repository's archive actions for the new-document event; those actions need
	 * the returned document, so they run only after addDocument succeeds.
	 */
	private void addDocumentToArchive(Long documentClassId, String fileName, String description, InputStream inputStream, Map<Long, Object> indexes)
	{
		DocumentDefinition definition = new DocumentDefinition();
		definition.setDocumentClassId(documentClassId);
		definition.setFileName(fileName);
		definition.setDescription(description);
		definition.setUserName("admin"); // TODO - czy nadawac przy tworzeniu dokumentu inna nazwe uzytkownika?
		definition.setInputStream(inputStream);
		definition.setIndexes(indexes);
		definition.setSaveAsNewVersion(false);

		DocumentService documentService = ServiceFactory.getDocumentService();
		WfDocument doc = documentService.addDocument(definition);
		
		// wykonanie akcji na archiwizacje dokumentu
		DocumentClassActionService documentClassActionService = CoreServiceFactory.getDocumentClassActionService();
		documentClassActionService.executeArchiveActions(doc, DocumentEventTypes.NEW_DOCUMENT_IN_ARCHIVE);

		log.info("Dokument dodany do archiwum");	
	}
}
