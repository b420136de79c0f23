/*
 * Handles requests to preview an archived file: it checks that the user may see it, then fills
 * request attributes that the documentShowFile.jsp view renders. Two entry points resolve a
 * numeric file id and share executeShow, while showByLink finds the file by GUID and checks rights
 * per document class instead. Both paths compute an iframe sandbox flag through the document hook
 * cache and an escaped file name for use in a script. Failures are mostly reported through the
 * "success" and "errorMessage" attributes rather than thrown.
 */
package com.valdador.pwfl.webapp.controllers.documents.show;

import com.talrarex.util.Authorization;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.valdador.pwfl.administration.archive.DocumentHookCache;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentSearchCache;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.DocumentViewExternalSource;
import com.valdador.pwfl.archive.DocumentViewsService;
import com.valdador.pwfl.archive.FileFinder;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.form.service.DocumentsService;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.security.XSSContentTypeProvider;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.util.SessionUtils;
import com.valdador.pwfl.workflow.form.documentview.actions.DocumentViewDto;
import com.valdador.pwfl.workflow.support.AdditionalFileRights;
import com.valdador.pwfl.workflow.support.OpenedFileContext;

import java.util.List;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.naming.NoPermissionException;
import javax.servlet.http.HttpServletRequest;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("documents")
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
@Slf4j
public class DocumentShowController {

    private final FileService fileService;
    private final FileFinder fileFinder;
    private final MessageHelperBean messageHelper;
    private final DocumentSearchCache documentSearchCache;
    private final DocumentsService documentsService;
    private final DocumentService documentService;
    private final XSSContentTypeProvider xssContentTypeProvider;
    private final DocumentHookCache documentHookCache;
    /**
     * Filled once in init and only read afterwards, so getSandBoxParameter sees the provider's
     * list as it was at startup.
     */
    private List<String> xssProneContentTypes;

    @PostConstruct
    protected void init() {
        xssProneContentTypes = xssContentTypeProvider.getXSSProneContentTypes();
    }

    @RequestMapping("{fileId}/show.do")
    public String show(@PathVariable Long fileId, @RequestParam(required = false) String processId,
                       @RequestParam(required = false) String activityId,
                       @RequestParam(required = false) String processRightKey, HttpServletRequest request) throws NoPermissionException {
        return executeShow(fileId, processId, activityId, processRightKey, request);
    }

    @RequestMapping("showForActivity.do")
    public String showDecoded(@RequestParam String fileName, @RequestParam String processId,
                       @RequestParam String activityId,
                       @RequestParam(required = false) String processRightKey, HttpServletRequest request) throws NoPermissionException {
        // The fileName parameter carries the file id in Base64 rather than a name; if it does not
        // decode to a number, parseLong throws NumberFormatException before any rights check.
        return executeShow(Long.parseLong(Tools.decodeStringBase64(fileName)), processId, activityId, processRightKey, request);
    }

    @NotNull
    private String executeShow(Long fileId, String processId, String activityId, String processRightKey, HttpServletRequest request) throws NoPermissionException {
        String userName = SessionUtils.getLoggedUserName();
        // When this parameter is off, an anonymous request is not redirected and continues with a
        // null user name into the rights checks.
        boolean authorizeUserForFile = SystemProperties.getBoolean(DefinedSystemParameter.AUTHORIZE_USER_FOR_FILE);

        if (authorizeUserForFile && userName == null) {
            log.info("Nieautoryzowana próba dostępu do pliku o id: " + fileId);
            return "redirect:/LoginManual.do";
        }

        WfFile wfFile = fileService.getFile(fileId, new String[]{"documentClass", "version"});
        DocumentClass docClass = wfFile.getDocumentClass();

        // A file without a document class gets the view with no attributes at all, so "success" is
        // never set on this path.
        if (docClass == null)
            return "/documents/documentShowFile.jsp";

        // The per-user search cache is consulted first, and the full authorization check runs only
        // on a cache miss.
        boolean hasRights = documentSearchCache.containsFileIdForUser(userName, fileId) || Authorization.hasRightsToReadFile(userName, fileId, processRightKey);

        Long newestVersionFileId = wfFile.getVersion().getNewestFile().getId();
        // Read access to the newest version of the same file also grants the preview, so a user
        // may open an older version they hold no direct rights to.
        boolean hasRightsToNewestVersion = documentSearchCache.containsFileIdForUser(userName, newestVersionFileId) || Authorization.hasRightsToReadFile(userName, newestVersionFileId, processRightKey);

        // Missing rights do not throw; the same view is returned with success=false and a
        // localized message.
        if (!hasRights && !hasRightsToNewestVersion) {
            log.info("Brak praw do wyświetlenia dokumentu - użytkownik: " + userName);
            request.setAttribute("success", false);
            request.setAttribute("errorMessage", messageHelper.getMessage("Brak_uprawnien"));
        } else {
            try {
                // A NoPermissionException thrown here is not in the catch list below, so it
                // reaches the caller unchanged.
                boolean condition = checkAdditionalRights(userName, fileId, processId);
                if (!condition) {
                    throw new NoPermissionException(messageHelper.getMessage("Nie_masz_dostepu_do_tego_pliku"));
                }
            } catch (IllegalArgumentException | ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                log.error("Podana klasa w pliku konfiguracyjnym do sprawdzania dodatkowych uprawnień musi implementować interfejs AdditionalFileRights");
                throw new NoPermissionException(messageHelper.getMessage("Wystapil_nieoczekiwany_blad"));
            }

            long fileSize = wfFile.getSize();
            String fileName = wfFile.getSystemFileName();
            String orgFileName = wfFile.getFileName();
            log.info("Wczytano plik - id: " + fileId + " fileName: " + fileName + " orgFileName: " + orgFileName + " size: " + fileSize);

            boolean oneDrivePreviewAvailable = false;
            boolean googleDocsPreviewAvailable = false;
            // OneDrive is checked first, and Google Docs only when OneDrive is not allowed, so at
            // most one of the two preview flags ends up true.
            if (documentsService.isMSOfficeDocument(orgFileName)) {
                DocumentViewsService documentViewsService = SpringContext.getBean(DocumentViewsService.class);
                DocumentViewDto document = DocumentViewDto.builder()
                        .fileId(fileId)
                        .fileName(fileName)
                        .documentClassId(docClass.getId())
                        .build();
                String procDefId = SharkFunctions.getProcessDefId(processId);
                String actDefId = SharkFunctions.getActivityDefId(processId, activityId);
                if (documentViewsService.checkAllowExternalPreviewInGlobalDocumentViewsSettings(procDefId, actDefId, document, DocumentViewExternalSource.ONE_DRIVE)) {
                    oneDrivePreviewAvailable = true;
                } else if (documentViewsService.checkAllowExternalPreviewInGlobalDocumentViewsSettings(procDefId, actDefId, document, DocumentViewExternalSource.GOOGLE_DOCS)) {
                    googleDocsPreviewAvailable = true;
                }
            }
            request.setAttribute("success", true);
            request.setAttribute("fileId", fileId);
            // Also loads the document record for the file, which costs one more lookup for each
            // request.
            request.setAttribute("documentId", documentService.getDocument(fileId).getId());
            request.setAttribute("documentClassId", docClass.getId());
            request.setAttribute("originalFilename", getOriginalFileName(orgFileName));
            request.setAttribute("processId", processId);
            request.setAttribute("activityId", activityId);
            request.setAttribute("sandbox", getSandBoxParameter(wfFile, processId, activityId));
            request.setAttribute("oneDrivePreviewAvailable", oneDrivePreviewAvailable);
            request.setAttribute("googleDocsPreviewAvailable", googleDocsPreviewAvailable);
        }
        return "/documents/documentShowFile.jsp";
    }

    @GetMapping
    @RequestMapping("showByLink.do")
    public String show(@RequestParam("guid") UUID guid, HttpServletRequest request) throws NoPermissionException {
        String userName = SessionUtils.getLoggedUserName();
        // A null result means no file has this GUID; it is answered with an error view and not an
        // exception.
        WfFile wfFile = fileFinder.findByGuid(guid);
        if (wfFile == null) {
            log.warn("Nie znaleziono dokumentu z GUID = " + guid);
            request.setAttribute("success", false);
            request.setAttribute("errorMessage", messageHelper.getMessage("Plik_z_podanym_guid_nie_istnieje"));
            return "/documents/documentShowFile.jsp";
        }
        DocumentClass docClass = wfFile.getDocumentClass();

        // The document class must exist and must opt in to link display; the checks run in this
        // order, so a missing class never reaches isShowByLink.
        if (docClass == null || !docClass.isShowByLink()) {
            log.warn("Klasa dokumentów dla pliku o GUID = {} nie istnieje lub nie obsługuje wyświetlania za pomocą GUID ",
                    guid.toString());
            request.setAttribute("success", false);
            request.setAttribute("errorMessage", messageHelper.getMessage("Klasa_dokumentow_nie_obsluguje_otwieranie_za_pomoca_linku"));
            return "/documents/documentShowFile.jsp";
        }

        // Rights here are checked against the document class, not the individual file, unlike
        // executeShow.
        if (!Authorization.hasRightsToDisplayDocumentByLink(docClass.getId(), userName)) {
            log.warn("Brak praw do wyświetlenia dokumentu - użytkownik: " + userName);
            request.setAttribute("success", false);
            request.setAttribute("errorMessage", messageHelper.getMessage("Brak_uprawnien"));
            return "/documents/documentShowFile.jsp";
        }

        String orgFileName = wfFile.getFileName();
        request.setAttribute("success", true);
        request.setAttribute("guid", guid);
        request.setAttribute("originalFilename", getOriginalFileName(orgFileName));
        // With no process or activity, the hook cache key holds only the file id and user name.
        request.setAttribute("sandbox", getSandBoxParameter(wfFile, null, null));
        // The view gets the guid instead of fileId, and this flag tells it which one to use.
        request.setAttribute("showByLink", true);
        return "/documents/documentShowFile.jsp";
    }

    private boolean getSandBoxParameter(WfFile wfFile, String processId, String activityId) {
        // Unlike the request handlers, this reads the user from UserContext, so the name is null
        // whenever no context is active.
        String username = UserContext.isActive() ? UserContext.current().getUser().getUserName() : null;
        OpenedFileContext viewFileContext = null;
        try {
            viewFileContext = documentHookCache.getOrLoad(
                    new DocumentHookCache.Key(
                            wfFile.getId(),
                            username,
                            processId, activityId));
            // A sandbox value set explicitly on the opened file context takes precedence over the
            // MIME type check.
            if (viewFileContext.getSandbox() != null) {
                return viewFileContext.getSandbox();
            } else {
                String targetMimeType = viewFileContext.getMimeType();
                // The match is exact and case-sensitive, so for example "text/html" matches only
                // if the list holds that same string.
                return xssProneContentTypes.stream().anyMatch(type -> type.equals(targetMimeType));
            }
        } catch (Exception e) {
            log.error("Couldn't resolve if file is save to display in iframe. Sandbox will be enabled.");
            log.error(e.getMessage(), e);
            return true;
        } finally {
            // The context is loaded with an input stream that this method never reads, so it is
            // closed here on every path, including the early returns inside try.
            if (viewFileContext != null) {
                IOUtils.closeQuietly(viewFileContext.getInputStream());
            }
        }
    }

    /**
     * Produces a name meant for embedding in script. escapeEcmaScript runs first, so backslashes
     * it adds are then turned into underscores; for example "O'Neil" becomes "O\'Neil", then
     * "O_'Neil", and the last step gives "O_\'Neil".
     */
    private String getOriginalFileName(String orgFileName) {
        return StringEscapeUtils.escapeEcmaScript(orgFileName)
                .replaceAll("/", "_")
                .replaceAll("\\\\", "_")
                .replace("'", "\\'");
    }

    private boolean checkAdditionalRights(String username, Long fileId, String processId)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        // The property names a class to load; when it is empty, no extra check runs and access is
        // granted.
        String additionalFileRights = SystemProperties.getString(DefinedSystemParameter.ADDITIONAL_FILE_RIGHTS);

        if (StringUtils.isEmpty(additionalFileRights)) {
            return true;
        }

        // The implementation is told where the request came from: "archive" when no process id was
        // given, otherwise "process".
        String callPlace = "process";
        if (StringUtils.isEmpty(processId)) {
            callPlace = "archive";
        }

        Class<?> cls = Class.forName(additionalFileRights);
        // A class that does not implement AdditionalFileRights is rejected through
        // IllegalArgumentException, which executeShow catches alongside the reflection errors.
        if (!AdditionalFileRights.class.isAssignableFrom(cls)) {
            throw new IllegalArgumentException();
        }

        // A new instance is created on every call, so the implementation needs a public
        // no-argument constructor and cannot keep state between requests.
        AdditionalFileRights fileRights = (AdditionalFileRights) cls.newInstance();
        return fileRights.checkAdditionalRights(username, fileId.toString(), callPlace);
    }

}
