/*
 * Handles HTTP requests under "cuf/document" that change a file's description, delete documents
 * and upload new ones. Deletion and upload both call into DocumentClassActionService after
 * changing the archive, so archive and process actions run on each affected document. An upload
 * builds one DocumentDefinition per multipart file and adds it through DocumentService. It then
 * runs the process actions and gathers the stored file metadata into a JSON array that is returned
 * as a string.
 */
package com.valdador.cuf.web.controller.archive;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.util.documents.DocumentEventTypes;
import com.valdador.cuf.archive.DocumentHelper;
import com.valdador.cuf.web.dto.archive.DocumentUploadForm;
import com.valdador.cuf.web.dto.archive.DocumentUploadResult;
import com.valdador.pwfl.archive.DocumentClassActionService;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.util.AddDocumentResultMeta;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.web.util.JsonMessage;
import com.valdador.pwfl.web.util.SessionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping(value = "cuf/document")
@Slf4j
public class DocumentCufController {

    @Autowired
    private DocumentHelper helper;
    @Autowired
    private FileService fileService;
    @Autowired
    private DocumentService documentService;
    @Autowired
    private DocumentClassActionService documentClassActionService;

    @RequestMapping(value = "description/change", method = RequestMethod.POST)
    @ResponseBody
    public JsonMessage changeDescription(@RequestParam Long fileId, @RequestParam String description) {
        log.info("Changing file description: fileId=[{}] description=[{}]", fileId, description);
        helper.changeDescription(fileId, description);
        return new JsonMessage();
    }

    @ResponseBody
    @Transactional
    @RequestMapping(value = "delete", method = RequestMethod.POST)
    public JsonMessage deleteDocuments(@RequestParam List<Long> fileIds) {
        log.info("Deleting documents: fileIds=[{}]", fileIds);
        if (CollectionUtils.isEmpty(fileIds)) {
            return new JsonMessage();
        }
        for (Long fileId : fileIds) {
            // The document is loaded before its file is deleted, so the archive actions still
            // receive the document that is being removed.
            WfDocument document = documentService.getDocument(fileId);
            fileService.deleteFile(fileId);
            documentClassActionService.executeArchiveActions(document, DocumentEventTypes.DELETE_DOCUMENT_FROM_ARCHIVE);
        }
        return new JsonMessage();
    }

    @ResponseBody
    @Transactional
    @RequestMapping(value = "upload", method = RequestMethod.POST, produces = "text/html;charset=UTF-8")
    public String uploadDocument(DocumentUploadForm uploadForm) throws IOException {
        String userName = SessionUtils.getLoggedUserName();
        List<DocumentUploadResult> documentUploadResults = new ArrayList<>();
        String[] fileNames = uploadForm.getFileNames();
        // Starts at -1 and is raised at the top of each pass, so it matches the position of the
        // current file in getFiles() and pairs it with the custom name at the same position in
        // getFileNames().
        int index = -1;
        for (MultipartFile file : uploadForm.getFiles()) {
            InputStream is = file.getInputStream();
            index++;
            DocumentDefinition fd = new DocumentDefinition();
            fd.setDocumentClassId(uploadForm.getDocumentClassId());

            //File name
            if (fileNames != null && index < fileNames.length && !StringUtils.isBlank(fileNames[index])) {
                // set filename if any is provided and is not blank
                String extension = FilenameUtils.getExtension(file.getOriginalFilename());
                String customFileName = fileNames[index];
                // Number of characters left over if the custom name ends with the original
                // extension; for "report.pdf" the extension is "pdf", so "final.pdf" gives 9 - 3 =
                // 6.
                int dLength = customFileName.length() - extension.length();
                // checks if user-provided filename is too short to contain any extension
                if (dLength < 0) {
                    // The custom name is shorter than the extension, so it cannot already carry
                    // it; "ab" with "pdf" becomes "ab.pdf".
                    fd.setFileName(fileNames[index] + "." + extension);
                } else {
                    // Compares the tail of the custom name with the original extension, ignoring
                    // case, and also requires a dot before that tail. "final.PDF" is kept as is,
                    // while "xpdf" has no dot and becomes "xpdf.pdf". When the original file has
                    // no extension, any custom name is kept unchanged.
                    String customExtension = customFileName.substring(dLength);
                    // check if user-provided filename contains extension
                    if (customExtension.equalsIgnoreCase(extension)
                            && (extension.isEmpty() || customFileName.substring(0, dLength).endsWith("."))) {
                        fd.setFileName(fileNames[index]);
                    } else {
                        fd.setFileName(fileNames[index] + "." + extension);
                    }
                }
            } else {
                // set filename as original
                fd.setFileName(file.getOriginalFilename());
            }

            // Description, user, process, activity, indexes and the new-version flag come from the
            // form, so they are the same for every file in one request.
            fd.setDescription(uploadForm.getDescription());
            fd.setUserName(userName);
            fd.setInputStream(is);
            fd.setProcessId(uploadForm.getProcessId());
            fd.setActivityId(uploadForm.getActivityId());
            fd.setIndexes(uploadForm.getIndexes());
            fd.setSaveAsNewVersion(uploadForm.isSaveAsNewVersion());

            // Using Addition version of addDocument() method in API, because we want to know if file was saved as a new file version
            AddDocumentResultMeta result = documentService.addDocumentWithMetaResult(fd);
            // The result's saved-as-new-version flag is passed on, so the process actions can tell
            // a new version from a new document.
            try {
                documentClassActionService.executeProcessActions(result.getDocument(),
                        DocumentEventTypes.NEW_DOCUMENT_IN_PROCESS,
                        fd.getProcessId(), fd.getActivityId(),
                        result.getSavedAsNewVersion());
            } catch (ServiceException e) {
                // Removes only the document added in this pass before rethrowing, which ends the
                // loop; documents added in earlier passes are not removed by this code.
                ServiceFactory.getDocumentService().deleteDocument(result.getDocument());
                throw e;
            }

            WfFile wfFile = result.getDocument().getFile();
            // fullPath joins the stored path and system file name with "/" and normalizes it
            // through FilenameUtils, which collapses doubled separators.
            DocumentUploadResult documentUploadResult = DocumentUploadResult.builder()
                    .id(wfFile.getId())
                    .documentId(result.getDocument().getId())
                    .description(wfFile.getDescription())
                    .fileName(wfFile.getFileName())
                    .systemFileName(wfFile.getSystemFileName())
                    .fileDate(wfFile.getFileDate())
                    .path(wfFile.getPath())
                    .uploader(wfFile.getUploader())
                    .size(wfFile.getSize())
                    .fullPath(FilenameUtils.normalize(wfFile.getPath() + "/" + wfFile.getSystemFileName()))
                    .build();

            documentUploadResults.add(documentUploadResult);
        }
        // The list is written as JSON text by a fresh ObjectMapper and sent with the text/html
        // content type declared on the mapping.
        ObjectMapper mapper = new ObjectMapper();
        return mapper.writeValueAsString(documentUploadResults);
    }

}
