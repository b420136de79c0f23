/*
 * Serves archived files over two request paths, and both report failures through
 * /archive/showFileMessage.jsp with the "message" and "messageType" attributes. ShowFile.do
 * decodes a file id and, with applet=true, checks read rights and then streams the file itself.
 * The bytes are uncompressed, decrypted, passed through the read and download event handlers and
 * given Word properties, then buffered and written to the response. Without applet=true it
 * redirects to an activity view or to the document's show.do page. ShowDocumentFromArchive.do
 * resolves a document set ("link") or a document class and one of its indexes, searches for the
 * first document whose index equals the given value, and redirects to that document's show.do
 * page.
 */
package com.valdador.pwfl.webapp.controllers.documents.show;

import com.talrarex.database.DBManagement;
import com.talrarex.database.IndexTable;
import com.talrarex.util.Authorization;
import com.talrarex.util.DocumentData;
import com.talrarex.util.HttpHeaders;
import com.talrarex.util.Tools;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentSearchCache;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkConnection;
import com.valdador.pwfl.archive.LinkIndex;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.archiver.ZipArchiverManager;
import com.valdador.pwfl.workflow.cipher.CipherManager;
import com.valdador.pwfl.workflow.support.DownloadFileEventManager;
import com.valdador.pwfl.workflow.support.MSWordFileCustomProperties;
import com.valdador.pwfl.workflow.support.OpenedFileContext;
import com.valdador.pwfl.workflow.support.ReadFileEventManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Slf4j
@Controller
@AllArgsConstructor(access = AccessLevel.PUBLIC, onConstructor = @__(@Autowired))
public class ShowFileController {

    private final LinkService linkService;
    private final FileService fileService;
    private final MessageHelperBean messageHelper;
    private final DocumentClassService documentClassService;

    @RequestMapping(value = "ShowFile.do")
    public String showFile(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String fileName = request.getParameter("fileName");

        // The "fileName" parameter carries the file id in Base64. The decoded id is used by the
        // applet path and the show.do redirect, while the showForActivity redirect passes the
        // still-encoded value on.
        String fileId = Tools.decodeStringBase64(fileName);

        String processId = request.getParameter("processId");
        String activityId = request.getParameter("activityId");
        String processRightKey = request.getParameter("key");
        String applet = request.getParameter("applet");

        // The session user is the subject of every rights check below and is also handed to the
        // read-event handlers.
        String userName = (String) request.getSession().getAttribute("username");
        String userAgent = request.getHeader("User-Agent");

        // Only the exact text "true" streams the file here; any other value or a missing parameter
        // leads to one of the redirects.
        if ("true".equals(applet)) {

            // The decoded id must be numeric; otherwise new Long throws NumberFormatException
            // before any rights check.
            WfFile wfFile = fileService.getFile(new Long(fileId), "documentClass", "version");
            // the same rights as documents/show.do: to this file or to its newest version
            DocumentSearchCache searchCache = SpringContext.getBean(DocumentSearchCache.class);
            Long newestVersionFileId = wfFile.getVersion().getNewestFile().getId();
            // The request is refused only when all four checks fail: the file id is not in the
            // user's search cache, the user has no read rights on it, and the same two checks also
            // fail for the newest file of its version.
            if (!searchCache.containsFileIdForUser(userName, wfFile.getId()) && !Authorization.hasRightsToReadFile(userName, wfFile.getId(), processRightKey)
                    && !searchCache.containsFileIdForUser(userName, newestVersionFileId) && !Authorization.hasRightsToReadFile(userName, newestVersionFileId, processRightKey)) {
                log.info("Brak praw do wyświetlenia dokumentu - użytkownik: " + userName);
                request.setAttribute("message", this.messageHelper.getMessage("Brak_uprawnien"));
                request.setAttribute("messageType", "error");
                return "/archive/showFileMessage.jsp";
            }
            String sFilePath = wfFile.getFullPath();
            File fileToBeOpened = new File(sFilePath);
            wfFile.getFileName();

            // The raw disk stream is kept in its own variable so the finally block closes it even
            // after inputStream has been replaced by the wrapping streams below.
            InputStream fileInputStream = new FileInputStream(fileToBeOpened);
            InputStream inputStream = fileInputStream;
            try {
                // Each step takes the stream returned by the previous one, so the transforms apply
                // in exactly this order.
                inputStream = ZipArchiverManager.uncompress(inputStream, wfFile);
                inputStream = CipherManager.decryptFile(inputStream, wfFile);
                // The MIME type is taken from the file on disk, not from the name the event
                // handlers later report.
                String sMimeType = Tools.MIMETYPES_FILE_TYPE_MAP.getContentType(fileToBeOpened);
                OpenedFileContext fileContext = ReadFileEventManager.execute(inputStream, wfFile, sMimeType, processId,
                        activityId, userName);
                // The download handlers receive the read handlers' context and may return a
                // different one. Its stream, extension and file name are what the response is
                // built from.
                fileContext = DownloadFileEventManager.execute(fileContext);

                inputStream = fileContext.getInputStream();

                inputStream = MSWordFileCustomProperties.addProperties(inputStream, wfFile);

                // The whole content is copied into memory one byte at a time, so that available()
                // on the ByteArrayInputStream equals the full length. A file of N bytes costs N
                // bytes of heap.
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                int c;
                while ((c = inputStream.read()) != -1)
                    content.write(c);
                inputStream.close();
                inputStream = new ByteArrayInputStream(content.toByteArray());

                OutputStream outputStream = response.getOutputStream();

                // Characters that are not allowed in file names are replaced with underscores. For
                // example, "a/b:c" becomes "a_b_c" before the extension is appended in
                // setupResponseHeader.
                setupResponseHeader(response, fileContext.getExtension(),
                        fileContext.getFileName().replaceAll("[<>:\"/\\\\|?*]", "_"), inputStream.available());

                // Only user agents that report MSIE 8.0 or 7.0 get the public Cache-Control
                // header.
                if (userAgent != null && (userAgent.contains("MSIE 8.0") || userAgent.contains("MSIE 7.0"))) {
                    response.setHeader("Cache-Control", "public");
                }

                int j = 0;
                while ((j = inputStream.read()) != -1)
                    outputStream.write(j);

                outputStream.flush();
                outputStream.close();
                inputStream.close();

                // The context's own stream can differ from inputStream, so it is closed
                // separately.
                if (fileContext.getInputStream() != null)
                    fileContext.getInputStream().close();
            } finally {
                fileInputStream.close();
                inputStream.close();
            }

            // A null view name, together with the HttpServletResponse parameter, tells Spring MVC
            // that the response has already been written.
            return null;
        } else if (StringUtils.isNotBlank(processId) && StringUtils.isNotBlank(activityId)) {
            return String.format(
                    "redirect:/documents/showForActivity.do?fileName=%s&processId=%s&activityId=%s&processRightKey=%s",
                    fileName, processId, activityId, processRightKey);
        } else {
            return String.format("redirect:/documents/%s/show.do?processId=%s&activityId=%s&processRightKey=%s",
                    fileId, processId, activityId, processRightKey);
        }
    }

    /**
     * "type" selects "link" or "docclass" in any letter case. The object and the index can be
     * given as ids ("object", "index") or as names ("objectName", "indexName").
     */
    @RequestMapping(value = "ShowDocumentFromArchive.do")
    public String showDocumentFromArchive(HttpServletRequest request) throws Exception {
        String type = request.getParameter("type");
        String searchObject = request.getParameter("object");
        String searchIndexId = request.getParameter("index");
        String searchObjectValue = request.getParameter("value");

        DBManagement dbm = new DBManagement();

        // Names are looked up only when the id parameter is absent. An unknown link or class name
        // returns the error page at once.
        if (searchObject == null) {
            String searchObjectName = request.getParameter("objectName");
            if ("link".equalsIgnoreCase(type)) {
                Link link = this.linkService.getByName(searchObjectName);
                if (link == null) {
                    log.error("Document set [{}] does not exist. Cannot show document.", searchObjectName);
                    request.setAttribute("message", this.messageHelper.getMessage("Klasa_dokumentu_nie_istnieje") + "!");
                    request.setAttribute("messageType", "error");
                    return "/archive/showFileMessage.jsp";
                }
                searchObject = link.getId().toString();
            }
            if ("docclass".equalsIgnoreCase(type)) {
                DocumentClass documentClass = documentClassService.getDocumentClass(searchObjectName);
                if (documentClass == null) {
                    log.error("Document class [{}] does not exist. Cannot show document.", searchObjectName);
                    request.setAttribute("message", this.messageHelper.getMessage("Klasa_dokumentu_nie_istnieje") + "!");
                    request.setAttribute("messageType", "error");
                    return "/archive/showFileMessage.jsp";
                }
                searchObject = documentClass.getId().toString();
            }
        }
        // For a link whose index name is not found, searchIndexId stays null. Long.valueOf then
        // throws inside the try below, which ends in the search-error message.
        if (searchIndexId == null) {
            String searchObjectName = request.getParameter("indexName");
            if ("link".equalsIgnoreCase(type)) {
                Optional<LinkIndex> linkIndex = this.linkService.getLinkIndexByName(Long.valueOf(searchObject), searchObjectName);
                if (linkIndex.isPresent()) {
                    searchIndexId = linkIndex.get().getId().toString();
                }
            }
            if ("docclass".equalsIgnoreCase(type)) {
                IndexTable index = dbm.getIndexByNameInDocClass(searchObject, searchObjectName);
                searchIndexId = index.getId().toString();
            }
        }

        String fileId;

        try {
            // An empty id means that a type other than link or docclass ends in the not-found
            // message.
            fileId = "";
            String documentClassIdentifier;
            HashMap<IndexTable, String> indecies;
            IndexTable index;
            if ("link".equalsIgnoreCase(type)) {
                LinkIndex linkIndex = this.linkService.getLinkIndex(Long.valueOf(searchIndexId));
                if (linkIndex != null) {

                    // Each connection pairs the link index with one document class and one of that
                    // class's indexes. The same value is searched in every pair, in list order.
                    List<LinkConnection> linkConnections = this.linkService.getLinkConnectionsForLinkIndex(
                            Long.valueOf(searchIndexId), "documentClass", "documentClassIndex");
                    for (LinkConnection linkConnection : linkConnections) {
                        Long docClassId = linkConnection.getDocumentClass().getId();
                        Long indexId = linkConnection.getDocumentClassIndex().getId();

                        indecies = new HashMap<>();
                        index = DBManagement.getIndex(indexId.toString());
                        log.info("sSearchObjectValue :" + searchObjectValue);
                        indecies.put(index, searchObjectValue);
                        fileId = getFirstDocumentByDocClassAndIndecies(dbm, docClassId.toString(), indecies);
                        // The loop stops at the first connection that yields a file id, so later
                        // connections are not searched.
                        if (org.apache.commons.lang.StringUtils.isNotBlank(fileId)) {
                        	break;
                        }
                    }
                }
            }
            if ("docclass".equalsIgnoreCase(type)) {
                documentClassIdentifier = searchObject;
                log.info("sSearchObjectValue :" + searchObjectValue);
                indecies = new HashMap<>();
                index = DBManagement.getIndex(searchIndexId);
                log.info("sSearchObjectValue :" + searchObjectValue);
                indecies.put(index, searchObjectValue);

                indecies.put(index, searchObjectValue);
                fileId = getFirstDocumentByDocClassAndIndecies(dbm, documentClassIdentifier, indecies);
            }
        } catch (NullPointerException e) {
            // reported below as a document that does not exist
            fileId = null;
        } catch (Exception e) {
            // Any other failure shows the search-error message instead of redirecting.
            log.error("Blad podczas wyszukiwania {}", e.getMessage());
            request.setAttribute("message", this.messageHelper.getMessage("Blad_podczas_wyszukiwania") + "!");
            request.setAttribute("messageType", "error");
            return "/archive/showFileMessage.jsp";
        }
        // Covers both a null id from the NullPointerException branch and the empty string returned
        // when nothing matches. The message ends with the pair searched, such as "'12=ABC'".
        if (StringUtils.isBlank(fileId)) {
            String message = this.messageHelper.getMessage("Dokument_o_indeksach_nie_istnieje") + ", " + "'" +
                        searchIndexId + "=" + searchObjectValue + "'!";
            log.warn(message);
            request.setAttribute("message", message);
            request.setAttribute("messageType", "error");
            return "/archive/showFileMessage.jsp";
        }
        return String.format("redirect:/documents/%s/show.do", fileId);
    }

    /**
     * Searches one document class with the index-to-value map and takes the first result. Returns
     * "" when the list is empty or null, or when that document's file id is null, because
     * Objects.toString maps null to "".
     */
    private String getFirstDocumentByDocClassAndIndecies(DBManagement dbm, String documentClassId,
                                                         HashMap<IndexTable, String> indecies) {
        List<DocumentData> documents = DBManagement.SearchDocClass(indecies, documentClassId, "", "", "", 1, 0, 0, 0, 0L);
        if (CollectionUtils.isEmpty(documents)) {
            log.info("Brak dokumentów dla klasy dokumentów :" + documentClassId);
            return "";
        }
        DocumentData documentData = documents.get(0);
        return Objects.toString(documentData.getLFileId(), "");
    }

    /**
     * The content type is chosen by a case-insensitive match on the extension. Only PDF also gets
     * a Content-Length and an Accept-Header carrying the size. Unknown extensions are sent as
     * octet-stream with ASCII encoding. The disposition name joins the name and the extension, so
     * "report" and "pdf" give "report.pdf".
     */
    private void setupResponseHeader(HttpServletResponse response, String extension, String fileName, int fileSize) {
        if (extension.compareToIgnoreCase("pdf") == 0) {
            response.setContentLength(fileSize);
            response.setContentType("application/pdf");
            response.addHeader("Accept-Header", String.valueOf(fileSize));
        } else if (extension.compareToIgnoreCase("xml") == 0) {
            response.setContentType("application/xhtml+xml");
        } else if (extension.compareToIgnoreCase("doc") == 0) {
            response.setContentType("application/msword");
        } else if (extension.compareToIgnoreCase("txt") == 0) {
            response.setContentType("text/plain");
        } else if (extension.compareToIgnoreCase("html") == 0) {
            response.setContentType("text/html");
        } else if (extension.compareToIgnoreCase("jpeg") == 0) {
            response.setContentType("image/jpeg");
        } else if (extension.compareToIgnoreCase("jpg") == 0) {
            response.setContentType("image/jpeg");
        } else if (extension.compareToIgnoreCase("xls") == 0) {
            response.setContentType("application/vnd.ms-excel");
        } else if (extension.compareToIgnoreCase("rtf") == 0) {
            response.setContentType("application/rtf");
        } else {
            response.setContentType("APPLICATION/OCTET-STREAM");
            response.setCharacterEncoding("ASCII");
        }
        response.setHeader("Content-Disposition", HttpHeaders.getContentDisposition(fileName + "." + extension, false));
    }
}
