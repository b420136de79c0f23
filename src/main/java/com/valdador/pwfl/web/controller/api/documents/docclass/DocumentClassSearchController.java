/*
 * Serves document-class search over HTTP: a paged, audited search, a bulk delete of every matched
 * document, and two-step print and export flows. The search, delete, print and export-preparing
 * endpoints first assert a right path built from rightLevelPattern with the class id and a right
 * sub-path. For print and export, a POST runs the search and stores its output under a UUID: file
 * ids go into a temp-file cache, and prepared export columns go into an in-memory map whose
 * entries expire an hour after being written. The POST then returns the request URI with an id
 * parameter, and a later GET with that id reads the entry and removes it before streaming a merged
 * PDF or an export file. Callers must therefore POST before they GET, and each id serves one
 * download.
 */
package com.valdador.pwfl.web.controller.api.documents.docclass;

import com.google.common.cache.CacheBuilder;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.database.files.ExtendedDocumentData;
import com.talrarex.util.DocsMerger.DocsMerger;
import com.talrarex.util.DocumentData;
import com.talrarex.util.IndexData;
import com.valdador.pwfl.administration.archive.DocumentClassProtectionService;
import com.valdador.pwfl.administration.archive.DocumentClassRightInfo;
import com.valdador.pwfl.administration.archive.DocumentClassRightType;
import com.valdador.pwfl.administration.archive.DocumentRightType;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.documentclass.mapper.DocumentClassSearchModelMapper;
import com.valdador.pwfl.archive.documentclass.model.DocumentClassSearchModel;
import com.valdador.pwfl.archive.documentclass.model.DocumentSearchVariableSearchModel;
import com.valdador.pwfl.archive.documentclass.service.DocumentClassSearchService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowTempFileCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.TempFileCacheConfig;
import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.ExportColumn;
import com.valdador.pwfl.export.model.ExportColumnBuilder;
import com.valdador.pwfl.export.model.ExportModel;
import com.valdador.pwfl.export.service.ExportService;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.support.ajax.RestResult;
import com.valdador.pwfl.web.util.SessionUtils;

import io.swagger.annotations.Api;

import javax.annotation.PostConstruct;

import java.io.IOException;
import java.net.URI;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.BooleanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("documents/class/search")
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
@Api(hidden = true)
public class DocumentClassSearchController {

    private final AuthorizationHelper authorizationHelper;

    private final DocumentClassSearchService documentClassSearchService;

    private final DocumentClassSearchModelMapper documentClassSearchModelMapper;

    private final FileService fileService;

    private final MessageHelperBean messageHelper;

    /**
     * Map view of a Guava cache whose entries drop one hour after they are written. getRedirectUri
     * writes to it and getCachedColumns removes from it, so export columns that are not fetched
     * within the hour are lost.
     */
    private final Map<UUID, List<ExportColumn>> exportColumnsCache = CacheBuilder.newBuilder().expireAfterWrite(1, TimeUnit.HOURS).<UUID, List<ExportColumn>>build().asMap();

    /**
     * Right path under system, archive and document classes with two placeholders. Callers fill
     * them through String.format with the class id (%d) and the sub-path of a
     * DocumentClassRightType (%s), such as READ or DELETE.
     */
    private final String rightLevelPattern = RightTreeBuilder.builder()
                                                             .system()
                                                             .archive()
                                                             .docClasses()
                                                             .custom("%d")
                                                             .custom("%s")
                                                             .build();

    private final ExportService exportService;

    private final DocumentClassService documentClassService;

    private final DocumentClassProtectionService documentClassProtectionService;

    private final UserService userService;
    private final CacheFactory cacheFactory;
    /**
     * Set in init rather than by the generated constructor, so it stays null until the
     * PostConstruct callback has run.
     */
    private PlusWorkflowTempFileCache exportCache;

    @PostConstruct
    private void init() {
        // Default-configured temp-file cache under the document-class export cache id; the print
        // endpoints use it to pass file ids from their POST to their GET.
        exportCache = cacheFactory.createTempFileCache(SystemCacheId.DOCUMENT_CLASS_SEARCH_EXPORT_CACHE, TempFileCacheConfig.builder().build());
    }
    
    /**
     * Requires the READ right on the class, runs the search with the caller's paging and sort, and
     * writes a success or failure audit entry holding the filters used.
     */
    @PostMapping("{docClassId}/results")
    public CountedResult<ExtendedDocumentData> searchDocumentsFromClass(HttpServletRequest request, @PathVariable Long docClassId, @RequestBody DocumentClassSearchModel documentClassSearchModel,
                                                                        @RequestParam(name = "start", required = false) Long start,
                                                                        @RequestParam(name = "limit", required = false) Long limit,
                                                                        @RequestParam(name = "orderBy", required = false, defaultValue = "0") Long orderBy,
                                                                        @RequestParam(name = "orderDirection", required = false, defaultValue = "ASC") SortDirection orderDirection) {
        this.authorizationHelper.assertFullRights(String.format(this.rightLevelPattern, docClassId, DocumentClassRightType.READ.getSubPath()), () -> {
        });
        // Insertion order is kept so the class id comes first in the audit; a later putAll
        // overwrites any earlier entry with the same key.
        Map<String, Object> auditParams = new LinkedHashMap<>();
        auditParams.put("lines[0].varValue", docClassId);
        auditParams.putAll(documentClassSearchModelMapper.getIndexFiltersAsMap(docClassId, documentClassSearchModel.indexFilters()));
        auditParams.putAll(documentClassSearchModelMapper.getAuthorFilters(documentClassSearchModel.owner()));
        auditParams.putAll(documentClassSearchModelMapper.getDateFilters(documentClassSearchModel.addToArchiveDate()));
        auditParams.putAll(documentClassSearchModelMapper.getAdditionalFilters(documentClassSearchModel.additionalFilters()));
        // Removes null values and empty strings so the audit records only filters that were
        // actually set.
        auditParams.entrySet().removeIf(entry -> entry.getValue() == null || entry.getValue() instanceof String && ((String) entry.getValue()).isEmpty());
        AuditBuilder auditBuilder = AuditBuilder.getInstance()
                                                .type(AuditTypes.AUDIT_SEARCH_DOCCLASS)
                                                .params(auditParams);
        // The success audit is written only after the search returns; any exception writes a
        // failure audit and is rethrown unchanged, so the caller still gets the error.
        try {
            // sort direction is passed to the search service as 1 (descending) or 2 (ascending)
            CountedResult<ExtendedDocumentData> result = this.documentClassSearchService.search(docClassId, documentClassSearchModel, start, limit, orderBy, "DESC".equals(orderDirection.name()) ? 1L : 2L);
            auditBuilder.buildSuccess(request);
            return result;
        } catch (Exception e) {
            auditBuilder.buildFailure(request);
            throw e;
        }

    }

    /**
     * Requires the class-level DELETE right, then checks the document-level right on every matched
     * document before deleting any of them.
     */
    @PostMapping("{docClassId}/results/delete")
    public RestResult deleteSearchedDocumentsFromClass(@PathVariable Long docClassId, @RequestBody DocumentClassSearchModel documentClassSearchModel) {
        this.authorizationHelper.assertFullRights(String.format(this.rightLevelPattern, docClassId, DocumentClassRightType.DELETE.getSubPath()), () -> {
        });
        // The search is called with zero for start, limit, order column and direction, and the
        // delete acts on the whole returned list.
        List<ExtendedDocumentData> documentData = documentClassSearchService.search(docClassId, documentClassSearchModel, 0l, 0l, 0l, 0l).getData();
        // Sorts in place by file version, lowest first, so deletions run in ascending version
        // order.
        documentData.sort(Comparator.comparing(o -> o.getFileVersions().getVersion()));
        String userName = SessionUtils.getLoggedUserName();
        // Group memberships feed the per-document right check together with the user name.
        Set<UserGroup> userGroups = userService.getUser(userName, "groups").getGroups();
        DocumentClass documentClass = documentClassService.get(docClassId);
        List<DocumentClassRightInfo> documentClassProtections = documentClassProtectionService.getDocumentClassRights(docClassId);
        List<String> documentsWithoutRightsToDelete = getDocumentsWithoutRightsToDeleteForUser(documentData, documentClass, documentClassProtections, userName, userGroups);
        // When even one document lacks the right, nothing is deleted and the reply lists the
        // original names of the blocked documents, separated by ", ".
        if (documentsWithoutRightsToDelete.size() > 0) {
            return new RestResult(false, messageHelper.getMessage("documents_delete_no_rights") + ": " + documentsWithoutRightsToDelete.stream()
                                                                                                                                        .collect(Collectors.joining(", ")));
        }
        // Each deletion is attempted on its own; a failure is logged and skipped. The success flag
        // is true only when every document was deleted: 5 found and 4 deleted gives false with a
        // count of 4.
        long deletedCount = 0;
        for (ExtendedDocumentData document : documentData) {
            try {
                fileService.deleteFile(document.getLFileId());
                deletedCount++;
            } catch (Exception e) {
                log.error("Failed to delete document {} ({})", document.getLFileId(), document.getOrg_name(), e);
            }
        }
        return new RestResult(deletedCount == documentData.size(), messageHelper.getMessage("Znalezione_dokumenty_zostaly_usuniete") + ". " + messageHelper.getMessage("Liczba_usunietych_dokumentow") + ": " + deletedCount);
    }

    /**
     * Asks the protection service for the effective right of each document and collects the
     * original names of those whose right is not exactly DELETE. An empty document list gives an
     * empty result.
     */
    private List<String> getDocumentsWithoutRightsToDeleteForUser(List<ExtendedDocumentData> documentData, DocumentClass documentClass, List<DocumentClassRightInfo> documentClassProtections, String userName, Set<UserGroup> userGroups) {
        List<String> documentsWithoutRightsToDelete = new ArrayList<>();
        for (ExtendedDocumentData document : documentData) {
            DocumentRightType right = documentClassProtectionService.getDocumentRightForUser(documentClass, documentClassProtections, document.getLFileId(), userName, userGroups);
            if (right != DocumentRightType.DELETE) {
                documentsWithoutRightsToDelete.add(document.getOrg_name());
            }
        }
        return documentsWithoutRightsToDelete;
    }

    /**
     * Requires the PRINTING right, searches with the requested sort, stores the matched file ids
     * in result order, and returns the URI that the GET handler reads them back from.
     */
    @PostMapping("{docClassId}/results/print")
    public URI printSearchedDocumentsFromClass(HttpServletRequest request, @PathVariable Long docClassId, @RequestBody DocumentClassSearchModel documentClassSearchModel,
                                               @RequestParam(name = "orderBy", required = false, defaultValue = "0") Long orderBy,
                                               @RequestParam(name = "orderDirection", required = false, defaultValue = "ASC") SortDirection orderDirection) {
        this.authorizationHelper.assertFullRights(String.format(this.rightLevelPattern, docClassId, DocumentClassRightType.PRINTING.getSubPath()), () -> {
        });
        List<ExtendedDocumentData> documentData = documentClassSearchService.search(docClassId, documentClassSearchModel, 0L, 0L, orderBy, "DESC".equals(orderDirection.name()) ? 1L : 2L).getData();
        var filesToConvert = new LinkedList<Long>();
        for (var document : documentData) {
            filesToConvert.add(document.getLFileId());
        }
        // The returned UUID is the key that the GET print handler later receives as its id
        // parameter.
        var id = exportCache.putDto(filesToConvert);
        var redirectUri = URI.create(request.getRequestURI());
        // The id is appended with "&" if the URI already has a query and with "?" otherwise; for
        // example a path ending in "/7/results/print" becomes ".../7/results/print?id=" followed
        // by the UUID.
        if (redirectUri.getQuery() != null) {
            redirectUri = URI.create(request.getRequestURI() + String.format("&id=%s", id));
        } else {
            redirectUri = URI.create(request.getRequestURI() + String.format("?id=%s", id));
        }
        return redirectUri;
    }
    
    /**
     * Requires the PRINTING right, takes the stored file ids, and streams them merged into one
     * attachment named Documents.pdf.
     */
    @GetMapping("{docClassId}/results/print")
    public void printSearchedDocumentsFromClass(HttpServletResponse response, @RequestParam UUID id, @PathVariable Long docClassId) throws IOException {
        this.authorizationHelper.assertFullRights(String.format(this.rightLevelPattern, docClassId, DocumentClassRightType.PRINTING.getSubPath()), () -> {
        });
        
        // An unknown or expired id throws NoSuchElementException here, before any response header
        // is set.
        var filesToConvert = exportCache.getDtoList(id, Long.class).orElseThrow();
        // The entry is removed before merging, so the id cannot be used again even if the merge
        // fails.
        exportCache.invalidate(id);
        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition", "attachment; filename=\"Documents.pdf\"");
        try {
            DocsMerger.merge(filesToConvert, response.getOutputStream());
        } catch (IOException e) {
            log.error("Wystąpił błąd podczas łączenia dokumentów", e);
            throw e;
        }
    }

    /**
     * Requires the READ right, builds the export columns from a search capped at Long.MAX_VALUE
     * rows, caches them, and returns the URI that the GET handler uses to download them.
     */
    @PostMapping("{docClassId}/results/export/{extension}")
    public URI exportDocumentsFromClass(HttpServletRequest request, @PathVariable Long docClassId, @RequestBody DocumentClassSearchModel documentClassSearchModel, @PathVariable String extension,
                                        @RequestParam(name = "orderBy", required = false, defaultValue = "0") Long orderBy,
                                        @RequestParam(name = "orderDirection", required = false, defaultValue = "ASC") SortDirection orderDirection) {
        this.authorizationHelper.assertFullRights(String.format(this.rightLevelPattern, docClassId, DocumentClassRightType.READ.getSubPath()), () -> {
        });
        // The index column order follows the order of the index filters in the request;
        // prepareColumns consumes this queue with poll.
        var columnOrder = documentClassSearchModel.indexFilters().stream().map(DocumentSearchVariableSearchModel::id).collect(Collectors.toCollection(LinkedList::new));
        List<ExtendedDocumentData> documentData = documentClassSearchService.search(docClassId, documentClassSearchModel, 0l, Long.MAX_VALUE, orderBy, "DESC".equals(orderDirection.name()) ? 1L : 2L).getData();
        Map<String, Object> dateFilters = documentClassSearchModelMapper.getDateFilters(documentClassSearchModel.addToArchiveDate());
        Map<String, Object> ownerFilters = documentClassSearchModelMapper.getAuthorFilters(documentClassSearchModel.owner());
        // Throws a ServiceException when the search found nothing, so an empty export is never
        // cached.
        var indexData = getIndexData(documentData);
        var columns = prepareColumns(documentData, indexData, columnOrder, dateFilters, ownerFilters, documentClassSearchModel.additionalFilters());
        return getRedirectUri(request, columns);
    }

    /**
     * Takes the cached columns out under the given id and writes them in the format named by the
     * extension.
     */
    @GetMapping("{docClassId}/results/export/{extension}")
    public void exportDocumentsFromClass(HttpServletResponse response, @PathVariable Long docClassId, @PathVariable String extension, @RequestParam UUID id) throws IOException {
        exportDocuments(getCachedColumns(id), response, extension);
    }

    /**
     * Builds one map of index id to value per document, in the same order as documentData, so row
     * i of every column belongs to the same document. Collectors.toMap throws
     * IllegalStateException if a document holds the same index id twice.
     */
    private List<Map<Long, String>> getIndexData(List<ExtendedDocumentData> documentData) {
        if(documentData.isEmpty())
            throw new ServiceException(messageHelper.getMessage("Brak_dokumentow_do_eksportu"));
        return documentData.stream().map(list -> list.getAlIndecies().stream().collect(Collectors.toMap(IndexData::getId, IndexData::getValue))).toList();
    }

    /**
     * Draws random UUIDs until one is not already a key in the cache, stores the columns under it,
     * and then builds the URI the same way as the print POST.
     */
    private URI getRedirectUri(HttpServletRequest request, List<ExportColumn> columns) {
        UUID id;
        do {
            id = UUID.randomUUID();
        } while (exportColumnsCache.containsKey(id));
        exportColumnsCache.put(id, columns);
        var redirectUri = URI.create(request.getRequestURI());
        if (redirectUri.getQuery() != null) {
            redirectUri = URI.create(request.getRequestURI() + String.format("&id=%s", id));
        } else {
            redirectUri = URI.create(request.getRequestURI() + String.format("?id=%s", id));
        }
        return redirectUri;
    }

    /**
     * Removing returns and deletes in one step, so a second request with the same id gets null.
     */
    private List<ExportColumn> getCachedColumns(UUID id) {
        return exportColumnsCache.remove(id);
    }

    /**
     * Columns are added in this order: index columns in request order, then document date, then
     * owner, then the selected additional fields.
     */
    private List<ExportColumn> prepareColumns(List<ExtendedDocumentData> documentData, List<Map<Long, String>> indexData, Queue<String> columnOrder, Map<String, Object> dateFilters, 
                                              Map<String, Object> ownerFilters, List<DocumentSearchVariableSearchModel> additionalFilters) {
        List<ExportColumn> columns = new LinkedList<>();
        // An index becomes a column only if its id is a key in the first document's map. For
        // example, an order of "3","5" with first-row keys {3} yields one column, for index 3.
        // Each id must parse as a long.
        if (!indexData.isEmpty()) {
            var firstRow = indexData.get(0);
            while (!columnOrder.isEmpty()) {
                var indexId = columnOrder.poll();
                if (firstRow.containsKey(Long.parseLong(indexId)))
                    columns.add(buildExportColumn(documentClassService.getDocumentClassIndexTranslation(Long.parseLong(indexId), TranslatedFieldType.NAME), indexData, indices -> indices.get(Long.parseLong(indexId))));
            }
        }
        // Only "on" adds the date column and "" leaves it out; BooleanUtils.toBoolean throws
        // IllegalArgumentException for any other value, null included.
        if(BooleanUtils.toBoolean((String)dateFilters.get("showDate"), "on","")) {
            columns.add(buildExportColumn(messageHelper.getMessage("Data_dokumentu"), documentData, DocumentData::getSDocumentDate));
        }
        if(BooleanUtils.toBoolean((String)ownerFilters.get("showAuthor"), "on","")) {
            columns.add(buildExportColumn(messageHelper.getMessage("Wlasciciel"), documentData, ExtendedDocumentData::getOwner));
        }
        // A filter becomes a column when its extra-value model marks it for display and its id is
        // not "showAllVersions". The column takes the filter's name, and its values come from the
        // extractor matched to the id.
        additionalFilters.stream()
                         .filter(filter -> filter.value().getExtraValueSearchModel().isShowColumn())
                         .filter(filter -> !filter.id().equals("showAllVersions"))
                         .forEach(filter -> columns.add(buildExportColumn(filter.name(), documentData, getAdditionalFilterSupplier(filter.id()))));

        return columns;
    }

    /**
     * Maps an additional-field id to a function that reads that field from a document; an id
     * without a case throws IllegalStateException when the columns are built.
     */
    private Function<ExtendedDocumentData, String> getAdditionalFilterSupplier(String id) {
        Function<ExtendedDocumentData, String> function;
        switch (id) {
            case "version" -> function = extendedDocumentData -> extendedDocumentData.getFileVersions().getVersion().toString();
            case "documentState" -> function = ExtendedDocumentData::getState;
            // Checkout dates go through convertDateToString, so a missing date becomes an empty
            // cell.
            case "checkoutDate" -> function = extendedDocumentData -> convertDateToString(extendedDocumentData.getFileVersions().getCheckout_date());
            case "checkOutUser" -> function = extendedDocumentData -> extendedDocumentData.getFileVersions().getCheckout_user();
            case "comment" -> function = extendedDocumentData -> extendedDocumentData.getFileVersions().getComment();
            case "orgFileName" -> function = ExtendedDocumentData::getOrg_name;
            case "attachedStatus" -> function = ExtendedDocumentData::getAttached_status;
            default -> throw new IllegalStateException("Unexpected value: " + id);
        }
        return function;
    }

    /**
     * A null date gives "". Otherwise the date is formatted as a four-digit year, month and day
     * joined by dashes, using a new formatter on each call because SimpleDateFormat keeps mutable
     * state between uses.
     */
    private String convertDateToString(Date date) {
        if(date == null)
            return "";
        Format format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(date);
    }

    private void exportDocuments(List<ExportColumn> columns, HttpServletResponse response, String extension) throws IOException {
        ExportModel model = ExportModel.builder()
                                       .title(messageHelper.getMessage("Dokumenty"))
                                       .columns(columns)
                                       .build();
        // The extension is matched to an enum constant in upper case, so "csv" is looked up as
        // "CSV". An unknown name throws IllegalArgumentException before any header is written.
        ExportExtension extensionEnum = ExportExtension.valueOf(extension.toUpperCase());

        response.setContentType("application/octet-stream");
        // The download file name is "export." followed by the enum's own file extension, not the
        // raw path segment.
        response.setHeader("Content-Disposition", String.format("attachment; filename=\"export.%s\"", extensionEnum.getExtension()));
        exportService.export(model, extensionEnum, response.getOutputStream());
    }

    /**
     * Generic over the row type, so a column can read either from the document list or from the
     * index maps; it hands the name, the rows and the extractor to ExportColumnBuilder.
     */
    private <T> ExportColumn buildExportColumn(String name, List<T> data, Function<T, String> supplier) {
        return ExportColumnBuilder.create().name(name).data(data).by(supplier).build();
    }

}
