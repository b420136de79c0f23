/*
 * Serves a read request for one archived document: it checks the query parameters, maps contRep to
 * a PlusWorkflow document class, finds the file whose docId and pVersion indexes match, and builds
 * a byte buffer for the requested component (file content, a listing of index values, or the file
 * description) cut down by fromOffset and toOffset. The first try block fills local variables with
 * the status code, error text, buffer, content type and header values. The second block copies
 * them to the response, sending the body and X- headers only on 200 and X-ErrorDescription
 * otherwise. Each SAPContentServerException is thrown only after the status has been set, while
 * any other exception becomes 500.
 */
package com.talrarex.integration.sap;

import com.talrarex.util.extension.SAPContentServerException;
import com.talrarex.util.extension.SAPContentServerTools;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassIndexFinder;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.FileFinder;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.WfFileVersion;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;

/**
 * Klasa realizuje akcję pobierania zawartości dokumentu oraz opisu.
 */

public class Get implements ActionExecutor {
    /**
     * Shared by every call; it logs the steps, each request parameter (with secKey masked) and
     * each response header sent.
     */
    public static Logger log = Logger.getLogger(Get.class);

    /**
     * Joins the lines of the "descr" component; its two characters are counted as two bytes when
     * the buffer size is worked out.
     */
    private static final String NEW_LINE = "\r\n";

    /**
     * Handles one get request from start to finish and writes its own response; the servletMethod
     * argument is not read here.
     */
    public void execute(HttpServletRequest request, HttpServletResponse response, String servletMethod) {
        log.info("****************** SAPContentServer - get ******************");
        // Starts at 500, so a path that stops without choosing a status reports a server error.
        int statusCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        String errorDescr = "";

        // buf stays null unless a component branch fills it; it is read only when the status is
        // 200.
        byte buf[] = null;
        int iFromOffset = 0;
        // -1 is the marker for "up to the end of the component"; fromOffset defaults to the first
        // byte.
        int iToOffset = -1;

        // Each slot matches the header name at the same index in headerNames; slot 1 is filled
        // only when the response is written.
        String headerInfo[] = new String[9];

        String headerNames[] = {"X-compId", "X-Content-Length", "X-compDateC", "X-compTimeC", "X-compDateM", "X-compTimeM", "X-compStatus", "X-pVersion", "X-docProt"};

        String contentType = "";

        try {
            String pVersion = request.getParameter("pVersion");
            String contRep = request.getParameter("contRep");
            String docId = request.getParameter("docId");
            String compId = request.getParameter("compId");
            String fromOffset = request.getParameter("fromOffset");
            String toOffset = request.getParameter("toOffset");
            String accessMode = request.getParameter("accessMode");
            String authId = request.getParameter("authId");
            String expiration = request.getParameter("expiration");
            String secKey = request.getParameter("secKey");

            log.debug("pVersion: " + pVersion);
            log.debug("contRep: " + contRep);
            log.debug("docId: " + docId);
            log.debug("compId: " + compId);
            log.debug("fromOffset: " + fromOffset);
            log.debug("toOffset: " + toOffset);
            log.debug("accessMode: " + accessMode);
            log.debug("authId: " + authId);
            log.debug("expiration: " + expiration);
            // A present secKey is logged as asterisks, and a blank or null one is logged as it is.
            log.debug("secKey: " + (StringUtils.isNotBlank(secKey) ? "****" : secKey));

            // Signed access applies only when secKey is given; requests without it skip this check
            // entirely.
            if (StringUtils.isNotBlank(secKey)) {
                // With a secKey, accessMode, authId and expiration must all be present and
                // AdminContRep.isSigned must accept the request, or the answer is 401.
                if (StringUtils.isBlank(accessMode) || StringUtils.isBlank(authId) || StringUtils.isBlank(expiration) || !AdminContRep.isSigned(request)) {
                    statusCode = HttpServletResponse.SC_UNAUTHORIZED;
                    errorDescr = "Nieautoryzowany dostep";
                    throw new SAPContentServerException(errorDescr);
                }
            }

            // pVersion, contRep, docId i accessMode=r(read) są obowiązkowe
            if (StringUtils.isBlank(pVersion) || StringUtils.isBlank(contRep) || StringUtils.isBlank(docId) || (accessMode != null && !accessMode.equalsIgnoreCase("r"))) {
                // accessMode may be left out, but any value other than r or R is refused along
                // with missing pVersion, contRep or docId.
                statusCode = HttpServletResponse.SC_BAD_REQUEST;
                errorDescr = "URL nie definiuje poprawnie wszystkich obowiazkowych parametrow dla akcji get";
                throw new SAPContentServerException(errorDescr);
            }

            // contRep is passed as the fallback value to the PLUSWORKFLOW_REPOSITORY property
            // lookup below.
            log.info("Translacja repozytorium " + contRep + " z SAP na repozytorium systemu PlusWorkflow");
            // odnajdywanie aktualnego repozytorium PlusWorkflow do ktorego podpiete zostalo repozytorium SAP o nazwie z parametru contRep
            String docClassName = Shark.getInstance().getProperties().getProperty("PLUSWORKFLOW_REPOSITORY", contRep);

            // A blank result means no usable class name could be worked out, which is reported as
            // 500 rather than 404.
            if (StringUtils.isBlank(docClassName)) {
                statusCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
                errorDescr = "Niepoprawna translacja repozytirum SAP na repozytorium PlusWorkflow";
                throw new SAPContentServerException(errorDescr);
            }

            log.info("Repozytorium po translacji: " + docClassName);

            DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
            DocumentClass documentClass = documentClassService.getDocumentClass(docClassName);

            // An unknown class name gives 404, and the message names the SAP repository, not the
            // translated name.
            if (null == documentClass) {
                statusCode = HttpServletResponse.SC_NOT_FOUND;
                errorDescr = "Repozytorium " + contRep + " nie istnieje w systemie";
                throw new SAPContentServerException(errorDescr);
            }

            log.debug("W Content Server istnieje repozytorium " + contRep);

            Long documentClassId = documentClass.getId();
            DocumentClassIndexFinder documentClassIndexFinder = FinderFactory.getDocumentClassIndexFinder();
            // The ids of the docId and pVersion indexes are looked up by name among this class's
            // indexes; the finder then matches files on both values.
            List<DocumentClassIndex> docClassIndexes = documentClassIndexFinder.findByDocumentClass(documentClassId);
            Map<Long, Object> indexes = new HashMap<Long, Object>();

            indexes.put(SAPContentServerTools.getIndexIdByName(docClassIndexes, "docId"), docId);
            indexes.put(SAPContentServerTools.getIndexIdByName(docClassIndexes, "pVersion"), pVersion);

            FileFinder fileFinder = FinderFactory.getFileFinder();
            List<WfFile> files = fileFinder.findByIndexes(indexes, documentClass.getId());

            // No matching file is reported as 409 Conflict.
            if (null == files || files.size() == 0) {
                statusCode = HttpServletResponse.SC_CONFLICT;
                errorDescr = "Blad podczas importu fizycznego dokumentu (" + contRep + " " + documentClass.getDescription() + "," + docId + ")";
                throw new SAPContentServerException(errorDescr);
            }

            // If several files share the same docId and pVersion, only the first one returned is
            // served.
            WfFile file = files.get(0);

            log.debug("Pobrano dokument o identyfikatorze " + docId);

            // Sprawdzenie poprawnosci wartosci parametrow fromOffset i toOffset
            if (StringUtils.isNotBlank(fromOffset)) {
                // Non-numeric text or a number outside the int range makes valueOf throw, and the
                // request is answered with 400.
                try {
                    iFromOffset = Integer.valueOf(fromOffset).intValue();
                } catch (Exception e) {
                    statusCode = HttpServletResponse.SC_BAD_REQUEST;
                    errorDescr = "Niepoprawny parametr fromOffset";
                    throw new SAPContentServerException(errorDescr);
                }
            }

            if (StringUtils.isNotBlank(toOffset)) {
                try {
                    iToOffset = Integer.valueOf(toOffset).intValue();
                } catch (Exception e) {
                    statusCode = HttpServletResponse.SC_BAD_REQUEST;
                    errorDescr = "Niepoprawny parametr toOffset";
                    throw new SAPContentServerException(errorDescr);
                }
            }

            // W zaleznosci od compId ustawiamy dane dla zwracanego dokumentu
            log.debug("Ustawianie wartosci naglowkow za pomoca informacji o dokumencie");

            // A missing compId is reported in X-compId as "data", which is also the component
            // served in that case.
            if (StringUtils.isBlank(compId)) {
                headerInfo[0] = "data";
            } else {
                headerInfo[0] = compId;
            }

            String fileDate[] = null;
            // The file date feeds the creation and modification headers; without it, slots 2 to 5
            // stay null.
            Date dFileDate = file.getFileDate();

            if (dFileDate != null) {
                // Format daty:
                // 2012-04-18 10:33:12.344
                fileDate = dFileDate.toString().split(" ");
            }

            if (fileDate != null) {

                // These values are provisional; all four slots are overwritten below with the
                // shifted, reformatted time.
                headerInfo[2] = fileDate[0];
                headerInfo[3] = fileDate[1].split("[.]")[0];
                headerInfo[4] = fileDate[0];
                headerInfo[5] = fileDate[1].split("[.]")[0];

                // Przesuniecie czasu podawanego w naglowkach o stala wartosc
                Calendar cal = Calendar.getInstance();
                // The shift adds up to minus 1 h 43 min 39 s: a time of 10:33:12 goes to 08:33:12,
                // then 08:49:12, then 08:49:33. Calendar carries the change into the date, so
                // 01:00:00 becomes 23:16:21 of the day before.
                cal.setTime(dFileDate);
                cal.add(Calendar.HOUR, -2);
                cal.add(Calendar.MINUTE, 16);
                cal.add(Calendar.SECOND, 21);
                Date d = cal.getTime();

                // The format uses the default time zone, and creation and modification get the
                // same date and time because both come from the one file date.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String sDat = sdf.format(d);
                headerInfo[2] = sDat.split(" ")[0];
                headerInfo[3] = sDat.split(" ")[1];
                headerInfo[4] = sDat.split(" ")[0];
                headerInfo[5] = sDat.split(" ")[1];
            }

            // X-pVersion echoes the request value, which was also used to find the file.
            headerInfo[7] = pVersion;

            boolean variousDataComponents = false;

            // A numeric compId such as "1" also selects the content branch; parseInt throws on
            // null or text, which leaves the flag false.
            try {
                Integer.parseInt(compId);
                variousDataComponents = true;
            } catch (Exception e) {
                variousDataComponents = false;
            }

            if (StringUtils.isBlank(compId) || compId.equalsIgnoreCase("data") || variousDataComponents) {
                log.debug("Pobieranie komponentu zawartosci dokumentu");
                // The whole file is read into memory before the requested range is cut out.
                FileInputStream inputStream = new FileInputStream(file.getFullPath());

                try {
                    buf = IOUtils.toByteArray(inputStream);
                } finally {
                    inputStream.close();
                }

                // The checks run after the read, so an invalid range still reads the full file
                // first.
                if (iFromOffset < 0) {
                    statusCode = HttpServletResponse.SC_BAD_REQUEST;
                    errorDescr = "Parametr fromOffset nie moze miec wartosci ujemnej";
                    throw new SAPContentServerException(errorDescr);
                } else if (iToOffset != -1 && iFromOffset >= iToOffset) {
                    statusCode = HttpServletResponse.SC_BAD_REQUEST;
                    errorDescr = "Parametr fromOffset ma wartosc wieksza lub rowna parametrowi toOffset";
                    throw new SAPContentServerException(errorDescr);
                } else if (iToOffset < -1) {
                    statusCode = HttpServletResponse.SC_BAD_REQUEST;
                    errorDescr = "Niepoprawna wartosc parametru toOffset";
                    throw new SAPContentServerException(errorDescr);
                }

                // The end is clamped to the file size instead of rejected. For a 100-byte file,
                // fromOffset 90 and toOffset 200 give dataUntil 100 and 10 bytes. A fromOffset of
                // 150 with no toOffset starts at min(150, 100) = 100 and gives an empty body.
                int dataUntil = (iToOffset == -1) ? buf.length : Math.min(iToOffset, buf.length);
                buf = Arrays.copyOfRange(buf, Math.min(iFromOffset, dataUntil), dataUntil);

                // Jesli plik nie posiada typu (rozszerzenia) to ustawiamy contentType na multipart/form-data
                String sExt = "";
                // The extension is the text after the last dot, so "report.final.pdf" gives "pdf";
                // a name with no dot has no extension.
                String dotSplit[] = file.getFileName().split("[.]");
                WfFileVersion version = fileFinder.getVersionForFile(file.getId());

                if (dotSplit.length > 1) {
                    sExt = dotSplit[dotSplit.length - 1];
                    contentType = SAPContentServerTools.getMIMETypeFromExt(sExt);
                } else {
                    contentType = "multipart/form-data";
                }
                // The version of the file, as returned by getVersionForFile, is appended as a
                // ";version=" parameter to whichever content type was chosen.
                contentType += ";version=" + version.getVersion();
                // X-compStatus is set to "online" by each of the three successful branches.
                headerInfo[6] = "online";

                statusCode = HttpServletResponse.SC_OK;

                log.debug("Pobrano zawartosc dokumentu");
            } else if (compId.equalsIgnoreCase("descr")) {
                log.debug("Pobieranie komponentu wartosci indeksow dla dokumentu");
                // Pobranie wartosci indeksow dla dokumentu
                FileService fileService = SpringContext.getBean(FileService.class);
                Map<String, Object> indexData = fileService.getIndexData(file.getId(), documentClassId);
                if (indexData != null) indexData.keySet().removeIf(key -> !key.startsWith("idx000")); // the row's id, fileid and expiry columns are no indexes

                byte tempBuf[] = null;

                String descrTable[] = new String[] {};

                int counter = 0;

                if (MapUtils.isNotEmpty(indexData)) {
                    descrTable = new String[indexData.size()];

                    for (String key : indexData.keySet()) {
                        // The index id is the number after the prefix, so the key "idx00012" gives
                        // index id 12.
                        Long indexId = Long.valueOf(StringUtils.substringAfter(key, "idx000"));
                        DocumentClassIndex index = documentClassIndexFinder.get(indexId);
                        Object value = indexData.get(key);

                        // Each line reads "name: value"; a null value is written as the text
                        // "null".
                        descrTable[counter] = index.getName() + ": " + value;

                        counter++;

                    }
                }

                // The order of the lines is decided by SAPContentServerTools.sortDescrTable, not
                // by the map's iteration order.
                descrTable = SAPContentServerTools.sortDescrTable(descrTable);

                int bufSize = 0;

                // Counts UTF-8 bytes, not characters, plus a separator between lines but none
                // after the last. For "a: 1" and "b: 2" this gives 4 + 2 + 4 = 10, and an empty
                // table gives 0.
                for (int i = 0; i < descrTable.length; i++) {
                    bufSize += descrTable[i].getBytes(StandardCharsets.UTF_8).length;
                    if (i != (descrTable.length - 1)) {
                        bufSize += NEW_LINE.length();
                    }
                }

                tempBuf = new byte[bufSize];

                int actualBufLimit = 0;
                byte help[] = null;
                // CR and LF encode to one byte each in ASCII-based charsets, which matches the two
                // bytes counted for each separator above.
                byte bufForNewLine[] = NEW_LINE.getBytes();

                // Copies each encoded line, then a separator after every line except the last,
                // filling tempBuf exactly to the size counted above.
                for (int i = 0; i < descrTable.length; i++) {
                    help = descrTable[i].getBytes(StandardCharsets.UTF_8);
                    for (int j = 0; j < help.length; j++) {
                        tempBuf[actualBufLimit + j] = help[j];
                    }
                    actualBufLimit += help.length;
                    if (i != (descrTable.length - 1)) {
                        for (int j = 0; j < bufForNewLine.length; j++) {
                            tempBuf[actualBufLimit + j] = bufForNewLine[j];
                        }
                        actualBufLimit += bufForNewLine.length;
                    }
                }

                // Ustawianie odpowiedzi

                if (iToOffset > tempBuf.length) {
                    // Unlike the content branch, a toOffset past the end of the listing is refused
                    // with 400 instead of clamped.
                    statusCode = HttpServletResponse.SC_BAD_REQUEST;
                    errorDescr = "Parametr toOffset posiada zbyt duza wartosc dla komponentu o identyfikatorze " + compId;
                    throw new SAPContentServerException(errorDescr);
                } else if (iFromOffset < 0) {
                    statusCode = HttpServletResponse.SC_BAD_REQUEST;
                    errorDescr = "Parametr fromOffset nie moze miec wartosci ujemnej";
                    throw new SAPContentServerException(errorDescr);
                } else if (iToOffset != -1 && iFromOffset >= iToOffset) {
                    statusCode = HttpServletResponse.SC_BAD_REQUEST;
                    errorDescr = "Parametr fromOffset ma wartosc wieksza lub rowna parametrowi toOffset";
                    throw new SAPContentServerException(errorDescr);
                } else if (iToOffset < -1) {
                    statusCode = HttpServletResponse.SC_BAD_REQUEST;
                    errorDescr = "Niepoprawna wartosc parametru toOffset";
                    throw new SAPContentServerException(errorDescr);
                }

                // Algorytm kopiowania zawartosci tempBuf do buf iterujacy po tempBuf
                // z pominieciem danych przy wartosciach fromOffset i toOffset

                int copyUntil = tempBuf.length;
                if (iToOffset != -1) {
                    copyUntil = iToOffset;
                }

                buf = new byte[copyUntil - iFromOffset];
                int whereInBuf = 0;

                for (int i = iFromOffset; i < copyUntil; i++) {
                    buf[whereInBuf] = tempBuf[i];
                    whereInBuf++;
                }

                // The listing is always sent as UTF-8 plain text, whatever the file type.
                contentType = "text/plain;charset=UTF-8";
                headerInfo[6] = "online";

                statusCode = HttpServletResponse.SC_OK;

                log.debug("Pobrano wartosci indeksow dla dokumentu");
            } else if (compId.equalsIgnoreCase("note")) {
                log.debug("Pobieranie komponentu opisu dokumentu");

                String fileDescr = file.getDescription();

                // A missing or blank description counts as a missing component and is answered
                // with 404.
                if (!StringUtils.isNotBlank(fileDescr)) {
                    statusCode = HttpServletResponse.SC_NOT_FOUND;
                    errorDescr = "Komponent o identyfikatorze " + compId + " nie istnieje dla dokumentu o identyfikatorze " + docId;
                    throw new SAPContentServerException(errorDescr);
                }

                // Ustawianie odpowiedzi

                if (iToOffset > fileDescr.length()) {
                    statusCode = HttpServletResponse.SC_BAD_REQUEST;
                    errorDescr = "Parametr toOffset posiada zbyt duza wartosc dla komponentu o identyfikatorze " + compId;
                    throw new SAPContentServerException(errorDescr);
                } else if (iFromOffset < 0) {
                    statusCode = HttpServletResponse.SC_BAD_REQUEST;
                    errorDescr = "Parametr fromOffset nie moze miec wartosci ujemnej";
                    throw new SAPContentServerException(errorDescr);
                } else if (iToOffset != -1 && iFromOffset >= iToOffset) {
                    statusCode = HttpServletResponse.SC_BAD_REQUEST;
                    errorDescr = "Parametr fromOffset ma wartosc wieksza lub rowna parametrowi toOffset";
                    throw new SAPContentServerException(errorDescr);
                } else if (iToOffset < -1) {
                    statusCode = HttpServletResponse.SC_BAD_REQUEST;
                    errorDescr = "Niepoprawna wartosc parametru toOffset";
                    throw new SAPContentServerException(errorDescr);
                }

                if (iToOffset == -1) {
                    fileDescr = fileDescr.substring(iFromOffset, fileDescr.length());
                } else {
                    fileDescr = fileDescr.substring(iFromOffset, iToOffset);
                }

                // The cut text is encoded as UTF-8 only after the cut, which is why the limits
                // above are checked against the character length.
                buf = fileDescr.getBytes(StandardCharsets.UTF_8);
                contentType = "text/plain;charset=UTF-8";
                headerInfo[6] = "online";

                statusCode = HttpServletResponse.SC_OK;

                log.debug("Pobrano opis dokumentu");
            } else {
                // Any compId other than data, a number, descr or note is refused with 400.
                statusCode = HttpServletResponse.SC_BAD_REQUEST;
                errorDescr = "Niepoprawna wartosc identyfikatora komponentu w URL";
                throw new SAPContentServerException(errorDescr);
            }
        } catch (SAPContentServerException e1) {
            // The status and error text were already set before the throw, so only the message is
            // logged.
            log.warn(e1.getMessage());
        } catch (Exception e) {
            // Any other failure, such as a read error, becomes 500 with a generic description, and
            // the stack trace is logged.
            statusCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            errorDescr = "Blad serwera";
            log.error(e.getMessage(), e);
        }

        try {
            log.debug("Ustawianie parametrow odpowiedzi oraz kodu statusu odpowiedzi na " + statusCode);

            // The status is set before any header, and the content length stays 0 unless the
            // status is 200.
            response.setStatus(statusCode);
            int contentLength = 0;
            if (statusCode == HttpServletResponse.SC_OK) {
                contentLength = buf.length;
            }
            // X-Content-Length always matches the Content-Length header, because both come from
            // the same value.
            headerInfo[1] = String.valueOf(contentLength);

            response.setContentLength(contentLength);
            response.setHeader("Server", "SAP Content Server");

            if (statusCode == HttpServletResponse.SC_OK) {
                log.debug("Ustawianie response");

                response.setContentType(contentType);

                // Sends the nine X- headers in a fixed order; a slot left unset is passed to
                // setHeader as null.
                for (int j = 0; j < headerNames.length; j++) {
                    response.setHeader(headerNames[j], headerInfo[j]);
                    log.info(headerNames[j] + ": " + headerInfo[j]);
                }

                ServletOutputStream outputStream = response.getOutputStream();

                // The body is written in one call, and the stream is closed once flushed.
                outputStream.write(buf);
                outputStream.flush();
                outputStream.close();

            } else {
                // Error responses carry no body; the reason is given only in the
                // X-ErrorDescription header.
                response.setContentType("text/html;charset=UTF-8");
                response.setContentLength(contentLength);
                response.setHeader("X-ErrorDescription", errorDescr);
            }

        } catch (Exception e) {
            // A failure while writing the response is only logged, because the status may already
            // have been sent.
            log.error(e.getMessage(), e);
        }
    }
}
