/*
 * Serves administrative requests of the SAP content-server protocol, choosing its work from the
 * operation parameter, matched case-insensitively. Handling runs in two phases: the first
 * optionally verifies a signed URL through isSigned, validates parameters and performs the
 * operation while recording a status code, error text and which body to send; the second writes
 * status, headers and any body. The certificate and configuration lines are static, so a certSet
 * or configSet from any request replaces what every later certGet, configGet and signature check
 * sees. Create reuses isSigned for its own authorization.
 */
package com.talrarex.integration.sap;

import com.talrarex.util.extension.SAPContentServerException;
import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.jcajce.util.MessageDigestUtils;
import org.enhydra.shark.Shark;

public class AdminContRep implements ActionExecutor
{
	public static Logger log = Logger.getLogger(AdminContRep.class);
	/**
	 * Certificate data from the last successful certSet, held as an ISO-8859-1 string so each
	 * character stands for exactly one original byte.
	 */
	private static String cert = "";
	/**
	 * Lines from the last successful configSet; each configSet replaces the whole list, and
	 * configGet joins it with semicolons.
	 */
	private static List<String> configLines = new ArrayList<String>();
	// parametry URL, ktorych wartosci (w kolejnosci z URL) podpisuje secKey
	private static final String[] SIGNED_PARAMETERS = {"contRep", "operation", "docId", "compId", "docProt", "accessMode", "authId", "expiration"};

	/**
	 * A SAPContentServerException keeps the status set just before it was thrown, while any other
	 * exception becomes 500 with a generic description; both phases catch everything, so nothing
	 * propagates to the caller.
	 */
	public void execute(HttpServletRequest request, 
						HttpServletResponse response, 
						String servletMethod)
	{		
		log.info("****************** SAPContentServer - adminContRep ("+servletMethod+") ******************");
		
		// Each branch overwrites this code, so the 500 default only stands when a failure occurs
		// before any branch sets one.
		int statusCode = 500;
		String errorDescr = "";
		// Set only on the successful certGet and configGet paths, these flags choose which body
		// the second phase writes.
		boolean isCertGet = false;
		boolean isConfigGet = false;
		
		try
		{
			String operation = request.getParameter("operation");
			String pVersion = request.getParameter("pVersion");
			String contRep = request.getParameter("contRep");
			String newCerts = request.getParameter("newCerts");
			String authId = request.getParameter("authId");
			String expiration = request.getParameter("expiration");
			String secKey = request.getParameter("secKey");
			
			log.debug("operation: " + operation);
			log.debug("pVersion: " + pVersion);
			log.debug("contRep: " + contRep);
			log.debug("newCerts: " + newCerts);
			log.debug("authId: " + authId);
			log.debug("expiration: " + expiration);
			log.debug("secKey: " + secKey);
			
			// sprawdzenie parametrow autoryzacji dostepu (jesli przesylany klucz secKey, to musza byc przeslane parametry authId i expiration, a secKey musi byc waznym podpisem certyfikatem z certSet)
			if (StringUtils.isNotBlank(secKey))
			{
				// The check runs only when secKey is present; then authId and expiration must be
				// non-blank and the signature must verify. Because it precedes parameter
				// validation, a bad signature gives 401 even when pVersion or operation is
				// missing.
				if (StringUtils.isBlank(authId) || StringUtils.isBlank(expiration) || !isSigned(request))
				{
					// jesli niepoprawne parametry autoryzacji
					statusCode = 401;
					errorDescr = "Nieautoryzowany dostep";
					throw new SAPContentServerException(errorDescr);
				}
			}
			
			// test na obecnosc pVersion, operation w URL
			if (StringUtils.isBlank(pVersion) || StringUtils.isBlank(operation))
			{
				statusCode = 400;
				errorDescr = "URL nie definiuje poprawnie wszystkich obowiazkowych parametrow dla akcji adminContRep";
				throw new SAPContentServerException(errorDescr);
			}
			
			log.debug("Parametr operation: " + operation);
			
			// obsluga operacji administracyjnych
			if (operation.equalsIgnoreCase("create")) // utwozenie repozytorium
			{
				log.debug("Akcja tworzenia repozytorium");
				// Properties.getProperty returns the configured PLUSWORKFLOW_REPOSITORY value when
				// it is set, so every contRep then maps to that single repository; contRep itself
				// is the name only when the property is unset.
				String docClassName = Shark.getInstance().getProperties().getProperty("PLUSWORKFLOW_REPOSITORY", contRep);
				
				// pobranie DocumentClass o nazwie przekazanej przez SAP
				DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
				DocumentClass documentClass = documentClassService.getDocumentClass(docClassName);
				// pobranie katalogu na dysku do przechowywania plikow archiwum
				ArchiveStorageService archiveStorageService = ServiceFactory.getArchiveStorageService();
				
				// An existing repository is left untouched and the request still succeeds with
				// 200, so repeating create is harmless.
				if (documentClass == null)
				{
					log.info("Repozytorium " + docClassName + " nie istnieje w Content Server. Tworzenie repozytorium");
					documentClass = new DocumentClass();
			        documentClass.setCompressing(false);
			        documentClass.setDescription("Repozytorium wiedzy gospodarczej " + docClassName);
			        // The new repository goes into the first directory the archive service lists;
			        // an empty list makes get(0) throw, which ends as status 500.
			        documentClass.setDirectory(archiveStorageService.getAllDirectories().get(0));
			        documentClass.setEncoding(false);
			        documentClass.setIndexing(false);
			        documentClass.setName(docClassName);
			        
			        documentClassService.createDocumentClass(documentClass);
			        log.info("Utworzono repozytorium " + docClassName);
				} else {
					log.info("Repozytorium " + docClassName + " istnieje w Content Server.");
				}
				
		        statusCode = 200;
			} else if (operation.equalsIgnoreCase("statSet")) {
				statusCode = 200;
			} else if (operation.equalsIgnoreCase("statGet")) {
				// All statistics are fixed constant header values, not counters measured by this
				// server.
				response.setHeader("serverType", "PlusWorkflow");
				response.setHeader("serverVendorId", "Example Vendor s.c." );
				response.setHeader("serverVersion", "3.1" );
				response.setHeader("serverPatch", "1.0" );
				response.setHeader("serverBuild", "2014-06-02" );
				response.setHeader("startUpDate", "2014-06-02" );
				response.setHeader("lastAccessDate", "2014-06-02" );
				response.setHeader("average100ResponseMilliSec", "1" );
				response.setHeader("min100ResponseMilliSec", "1" );
				response.setHeader("max100ResponseMilliSec", "1" );
				response.setHeader("average1000ResponseMilliSec", "1" );
				response.setHeader("min1000ResponseMilliSec", "1" );
				response.setHeader("max1000ResponseMilliSec", "1" );
				response.setHeader("requests", "1" );
				response.setHeader("programErrors", "0" );
				response.setHeader("processAttach", "1" );
				response.setHeader("processDetach", "1" );
				response.setHeader("badCommands", "0" );
				response.setHeader("badParameters", "0" );
				response.setHeader("internalErrors", "0" );
				response.setHeader("sendToClientBytes", "1000" );
				response.setHeader("receivedFromClientBytes", "1000" );
				response.setHeader("concurrentRequests", "1" );
				response.setHeader("exports", "1" );
				response.setHeader("exportDocs", "1" );
				response.setHeader("exportComps", "1" );
				response.setHeader("exportBytes", "1" );
				response.setHeader("imports", "1" );
				response.setHeader("importDocs", "1" );
				response.setHeader("importComps", "1" );
				response.setHeader("importBytes", "1" );
				response.setHeader("importCompBytesNet", "1" );
				response.setHeader("serverInfo", "1" );
				response.setHeader("get", "1" );
				response.setHeader("docGet", "1" );
			      response.setHeader("delete", "1" );
			      response.setHeader("search", "1" );
			      response.setHeader("attrSearch", "1" );
			      response.setHeader("info", "1" );
			      response.setHeader("create", "1" );
			      response.setHeader("mCreate", "1" );
			      response.setHeader("append", "1" );
			      response.setHeader("putCert", "1" );
			      response.setHeader("getCert", "1" );
			      response.setHeader("adminContRep", "1" );
				statusCode = 200;
			} else if (operation.equalsIgnoreCase("statDelete")) {
				statusCode = 200;
			} else if (operation.equalsIgnoreCase("certGet")) {
				isCertGet = true;
				statusCode = 200;
			} else if (operation.equalsIgnoreCase("certSet")) {
				try
				{
					log.debug("Czytanie konfiguracji");
					
					// A read failure is only logged: cert keeps its previous value and the status
					// is still 200. isSigned and certGet both turn the string back into bytes with
					// the same charset.
					InputStream inputStream = request.getInputStream();
					byte[] bytes = IOUtils.toByteArray(inputStream);
					
					cert = new String(bytes, StandardCharsets.ISO_8859_1); // bajt na znak: certyfikat binarny zostaje nienaruszony
					log.debug("Pobrany certyfikat: " + cert);
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
				statusCode = 200;
			} else if (operation.equalsIgnoreCase("open")) {
				// translacja repozytorium przekazywanego przez SAP na repozytorium PlusWorkflow
				String docClassName = Shark.getInstance().getProperties().getProperty("PLUSWORKFLOW_REPOSITORY", contRep); 

				// test istnienia repozytorium w systemie Content Server
				DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
				DocumentClass documentClass = documentClassService.getDocumentClass(docClassName);
				
				// Unlike create, open never creates the repository; a missing one is reported as
				// 404.
				if (documentClass == null) // repozytorium nie istnieje - zwrot ServerError
				{
					statusCode = 404;
					errorDescr = "Repozytorium wiedzy gosporadczej " + docClassName + " nie istnieje w systemie";
					throw new SAPContentServerException(errorDescr);
				}
				
				log.debug("Otwarcie repozytorium " + docClassName);

				statusCode = 200;
			} else if (operation.equalsIgnoreCase("configSet")) {
				try
				{
					log.debug("Czytanie konfiguracji");
					
					InputStream inputStream = request.getInputStream();
					// IOUtils.readLines without a charset decodes with the platform default, while
					// configGet encodes the joined lines as UTF-8. On a read failure the old lines
					// stay and 200 is still returned.
					configLines = IOUtils.readLines(inputStream);
					
					log.debug("Pobrana konfiguracja:");
					if (CollectionUtils.isNotEmpty(configLines))
					{
						for (String line : configLines)
						{
							log.debug(line);
						}
					}
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
				statusCode = 200;
			} else if (operation.equalsIgnoreCase("configGet")) {
				isConfigGet = true;
				// Security 0 and an empty DefaultDocProt are fixed values; the body written in the
				// second phase carries the lines stored by configSet.
				response.setHeader("contRep", contRep);
				response.setHeader("Security", "0");
				response.setHeader("DefaultDocProt", "");
				response.setHeader("ContRepDescription", "Repozytorium wiedzy gospodarczej");
				
				statusCode = 200;
			} else { // niepoprawna wartosc operation, blad request'a
				statusCode = 400;
				errorDescr = "Niepoprawna wartosc parametru operation w URL";
				throw new SAPContentServerException(errorDescr);
			}
		} catch (SAPContentServerException e) {
			log.warn(e.getMessage());
		}
		catch (Exception e)
		{
			// Any other failure, including runtime errors from the archive services, is reported
			// as a 500 server error.
			statusCode = 500;
			errorDescr = "Blad serwera";
			log.error(e.getMessage(), e);
		}
		
		try
		{
			log.debug("Ustawianie parametrow odpowiedzi oraz kodu statusu odpowiedzi na " + statusCode);
			// The status is set before any output, since the response commits once the body is
			// flushed.
			response.setStatus(statusCode);
			int contentLength = 0;
			
			// ustawienie Content-Length
			String config = "";			
			// Content-Length is computed from the same bytes written below, so both must use one
			// charset: ISO-8859-1 for the certificate, UTF-8 for configuration. For lines "a=1"
			// and "b=2" the body is "a=1;b=2" plus CRLF, 9 bytes.
			if (isCertGet)
			{
				contentLength = (cert + "\r\n").getBytes(StandardCharsets.ISO_8859_1).length;
			} else if (isConfigGet) {
				if (CollectionUtils.isNotEmpty(configLines))
				{
					config = StringUtils.join(configLines, ";");
				}
				contentLength = (config + "\r\n").getBytes("UTF-8").length;
			}
			
			log.debug("Dlugosc odpowiedzi: " + contentLength);
			// Every other operation, errors included, writes no body, so length 0 is declared.
			response.setContentLength(contentLength);
			
			// ustawianie naglowkow odpowiedzi
			response.setHeader("Server", "SAP Content Server");
			
			// Errors get only the X-ErrorDescription header here; no error text is written as a
			// body, unlike in Create.
			if (statusCode != 200)
			{
				response.setContentType("text/html;charset=utf-8");
				// naglowek X-ErrorDescription
				response.setHeader("X-ErrorDescription", errorDescr);
			}
			
			if (isCertGet)
			{
				// The body is the stored certificate followed by CRLF, matching the byte count
				// declared above.
				response.setContentType("text/plain;charset=utf-8");
				ServletOutputStream out = response.getOutputStream();
				out.write((cert + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
				out.flush();
				out.close();
			} else if (isConfigGet) {
				response.setContentType("text/plain;charset=utf-8");
				ServletOutputStream out = response.getOutputStream();
				out.write((config + "\r\n").getBytes("UTF-8"));
				out.flush();
				out.close();
			}
		} catch (Exception e)
		{
			// Failures while writing the response are only logged, since status and headers may
			// already have been sent.
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Czy secKey (podpis PKCS#7 w base64) jest podpisem wartosci podpisywanych parametrow, w postaci i kolejnosci
	 * z URL, kluczem certyfikatu zapisanego przez certSet, a czas expiration (UTC, yyyyMMddHHmmss) jeszcze nie minal.
	 */
	static boolean isSigned(HttpServletRequest request)
	{
		try
		{
			// The message is the concatenation of the raw, still percent-encoded values of the
			// signed parameters in their URL order, without names or separators: for
			// "contRep=A1&docId=X9&secKey=..." it is "A1X9". Parameters outside SIGNED_PARAMETERS,
			// secKey among them, are skipped.
			StringBuilder message = new StringBuilder();
			for (String parameter : StringUtils.split(request.getQueryString(), '&'))
			{
				if (ArrayUtils.contains(SIGNED_PARAMETERS, StringUtils.substringBefore(parameter, "=")))
				{
					message.append(StringUtils.substringAfter(parameter, "="));
				}
			}
			// Only the first certificate in the certSet data is used; the ISO-8859-1 round trip
			// restores its original bytes for CertificateFactory.
			Certificate certificate = CertificateFactory.getInstance("X.509")
					.generateCertificates(new ByteArrayInputStream(cert.getBytes(StandardCharsets.ISO_8859_1))).iterator().next();
			// secKey is base64 of a PKCS#7 ContentInfo holding SignedData, and only its first
			// SignerInfo is checked.
			SignerInfo signer = SignerInfo.getInstance(SignedData.getInstance(ContentInfo.getInstance(
					Base64.decodeBase64(request.getParameter("secKey"))).getContent()).getSignerInfos().getObjectAt(0));
			MessageDigest digest = MessageDigest.getInstance(MessageDigestUtils.getDigestName(signer.getDigestAlgorithm().getAlgorithm()));
			byte[] signed = message.toString().getBytes(StandardCharsets.UTF_8);
			if (signer.getAuthenticatedAttributes() != null)
			{
				// podpisane sa wtedy atrybuty, a atrybut messageDigest niesie skrot wiadomosci
				byte[] messageDigest = null;
				for (ASN1Encodable attribute : signer.getAuthenticatedAttributes())
				{
					if (PKCSObjectIdentifiers.pkcs_9_at_messageDigest.equals(Attribute.getInstance(attribute).getAttrType()))
					{
						messageDigest = ASN1OctetString.getInstance(Attribute.getInstance(attribute).getAttrValues().getObjectAt(0)).getOctets();
					}
				}
				// A mismatch between the signed messageDigest attribute and the digest of the URL
				// message rejects at once; on a match the signature covers the DER encoding of the
				// attribute set instead of the message itself.
				if (!MessageDigest.isEqual(messageDigest, digest.digest(signed)))
				{
					return false;
				}
				signed = signer.getAuthenticatedAttributes().getEncoded(ASN1Encoding.DER);
			}
			// The algorithm name joins the digest name without hyphens and the key algorithm, so
			// SHA-256 with an RSA key gives SHA256withRSA.
			Signature signature = Signature.getInstance(digest.getAlgorithm().replace("-", "") + "with" + certificate.getPublicKey().getAlgorithm());
			signature.initVerify(certificate);
			signature.update(signed);
			SimpleDateFormat utc = new SimpleDateFormat("yyyyMMddHHmmss");
			utc.setTimeZone(TimeZone.getTimeZone("UTC"));
			// The signature is checked first; expiration, parsed as yyyyMMddHHmmss in UTC, must
			// then lie strictly after the current time, and a missing or malformed value throws
			// and so yields false.
			return signature.verify(signer.getEncryptedDigest().getOctets()) && utc.parse(request.getParameter("expiration")).after(new Date());
		} catch (Exception e) {
			// Any failure, such as a missing query string, an unparsable certificate, bad base64
			// or an unknown algorithm, counts as not signed.
			return false;
		}
	}
}
