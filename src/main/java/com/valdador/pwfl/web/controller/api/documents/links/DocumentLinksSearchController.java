/*
 * Serves searches over the documents reachable through a link, and turns their results into a
 * merged PDF print or a file export. Every endpoint first checks the caller's full or partial
 * rights on the link. Print and export each take two requests on the same path. The POST runs the
 * search, stores the prepared data under a new UUID and returns the path with that id appended.
 * The GET reads that entry, removes it so the id works once, and streams the file. Print data
 * lives in the temp-file cache `exportCache`, while export columns live in the in-memory map
 * `exportColumnsCache`.
 */
package com.valdador.pwfl.web.controller.api.documents.links;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.talrarex.util.DocsMerger.DocsMerger;
import com.talrarex.util.DocumentData;
import com.talrarex.util.IndexData;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.archive.documentclass.model.DocumentSearchVariableSearchModel;
import com.valdador.pwfl.archive.links.mapper.DocumentLinkSearchModelMapper;
import com.valdador.pwfl.archive.links.model.DocumentLinkDocumentClassSearchModel;
import com.valdador.pwfl.archive.links.model.DocumentLinkSearchModel;
import com.valdador.pwfl.archive.links.service.DocumentLinksSearchService;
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

import io.swagger.annotations.Api;

import javax.annotation.PostConstruct;

import java.io.IOException;
import java.net.URI;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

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
@RequestMapping("documents/links/search")
@RequiredArgsConstructor(onConstructor_ = @Autowired)
@Api(hidden = true)
public class DocumentLinksSearchController {

    private final DocumentLinksSearchService documentLinksSearchService;
    private final AuthorizationHelper authorizationHelper;
    private final DocumentClassService documentClassService;
    private final DocumentLinkSearchModelMapper documentLinkSearchModelMapper;

    /**
     * Built once with a "%d" placeholder. Each endpoint fills it with the link id through
     * String.format before checking the caller's rights.
     */
    private final String rightLevelPattern = RightTreeBuilder.builder().system().archive().links().custom("%d").build();
    /**
     * Holds prepared export columns between the export POST and GET. Entries are removed only by
     * getCachedColumns, so a stored id can be read once.
     */
    private final Map<UUID, List<ExportColumn>> exportColumnsCache = new ConcurrentHashMap<>();
    private final ExportService exportService;
    private final LinkService linkService;
    private final MessageHelperBean messageHelper;
    private final CacheFactory cacheFactory;

    private PlusWorkflowTempFileCache exportCache;

    @PostConstruct
    private void init() {
        exportCache = cacheFactory.createTempFileCache(SystemCacheId.DOCUMENT_LINKS_SEARCH_EXPORT_CACHE, TempFileCacheConfig.builder().build());
    }

    @PostMapping("{linkId}/results")
    public CountedResult<DocumentData> searchDocumentsFromLink(HttpServletRequest request,
                                                               @PathVariable Long linkId,
                                                               @RequestBody DocumentLinkSearchModel documentLinkSearchModel,
                                                               @RequestParam(name = "start", required = false) Long start, 
                                                               @RequestParam(name = "limit", required = false) Long limit,
                                                               @RequestParam(name = "orderBy", required = false, defaultValue = "0") Long orderBy,
                                                               @RequestParam(name = "orderDirection", required = false, defaultValue = "ASC") SortDirection orderDirection) {
        // The rights check runs before anything is read or audited, so a caller without rights on
        // this link gets no search and no audit entry.
        authorizationHelper.assertFullOrPartRights(String.format(rightLevelPattern, linkId), () -> {});

        // Joins the requested class ids with commas, e.g. classes 3 and 7 give "3,7". An empty
        // list gives "", which the cleanup below then drops from the audit params.
        String searchedDocumentClasses = documentLinkSearchModel.documentClasses().stream()
                .map(documentClass -> documentClass.id().toString())
                .collect(Collectors.joining(","));

        DocumentSearchVariableSearchModel addToArchiveDate = documentLinkSearchModel.addToArchiveDate();

        // The archive-date range bounds are read only to record them in the audit entry.
        String dateFinish = addToArchiveDate.value().getTo();
        String dateStart = addToArchiveDate.value().getFrom();

        Map<String, Object> auditParams = new HashMap<>();

        // The link id is stored under the key "lines[0].varValue" among the audit params.
        auditParams.put("lines[0].varValue", linkId);
        auditParams.put("searchedDocumentClasses", searchedDocumentClasses);
        auditParams.put("dateStart", dateStart);
        auditParams.put("dateFinish", dateFinish);

        // Filter values are merged in last, so Map.putAll lets a filter entry with the same key
        // replace any value set above.
        auditParams.putAll(documentLinkSearchModelMapper.getFiltersMap(documentLinkSearchModel.linkFilters()));

        auditParams.entrySet().removeIf(entry -> entry.getValue() == null || (entry.getValue() instanceof String && ((String) entry.getValue()).isEmpty())); // Usuwamy nulle i puste stringi

        AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_SEARCH_LINK).params(auditParams);
        try {
            // Maps the sort column for the service: 0 stays 0, any other n becomes n + 1, so
            // orderBy 2 is sent as 3. The direction DESC becomes 1 and ASC becomes 2.
            CountedResult<DocumentData> result = documentLinksSearchService.search(linkId, documentLinkSearchModel, start, limit,
                    (long) (orderBy.intValue() == 0 ? 0 : orderBy.intValue() + 1), "DESC".equals(orderDirection.name()) ? 1L : 2L);

            // Success is audited only after the search returns. Any exception is audited as a
            // failure and rethrown unchanged.
            auditBuilder.buildSuccess(request);

            return result;
        } catch (Exception e) {
            auditBuilder.buildFailure(request);

            throw e;
        }
    }

    @PostMapping("{linkId}/results/rights/print")
    public RestResult canPrintSearchedDocuments(@PathVariable Long linkId, @RequestBody List<Long> documentClasses) 
            throws SQLException {
        authorizationHelper.assertFullOrPartRights(String.format(rightLevelPattern, linkId), () -> {});

        // Looks up the current user's print right for every class in the request body.
        Map<Long, Long> rightMap = getRightMap(documentClasses);
        if (rightMap.containsValue(0L)) {
            List<String> documentClassesWithNoRights = new ArrayList<>();
            for (Long id : rightMap.entrySet().stream().filter(entry -> entry.getValue().equals(-1L)).map(Map.Entry::getKey).toList()) {
                documentClassesWithNoRights.add(documentClassService.getDocumentClassTranslation(id, TranslatedFieldType.NAME));
            }
            // The names are joined with ", ", so two classes give "A, B". This text is returned
            // with the true flag, while the other branch returns false with no text.
            return new RestResult(true, String.join(", ", documentClassesWithNoRights));
        } else {
            return new RestResult(false);
        }
    }

    /**
     * Builds one printing right path per class id and asks Authorization.checkRight for the
     * current user's value. A duplicate id overwrites its own key, so the map holds one entry per
     * distinct class.
     */
    private Map<Long, Long> getRightMap(List<Long> documentClasses) throws SQLException {
        String username = UserContext.current().getUser().getUserName();
        Map<Long, Long> rightMap = new HashMap<>();
        for (Long id : documentClasses) {
            String rightString = RightTreeBuilder.builder().system().archive().docClasses().custom(id).printing().build();
            long printRights = Authorization.checkRight(rightString, username, false, false);
            rightMap.put(id, printRights);
        }
        return rightMap;
    }

    @PostMapping("{linkId}/results/print")
    public URI printSearchedDocumentsFromLink(HttpServletRequest request,
                                                             @PathVariable Long linkId,
                                                             @RequestBody DocumentLinkSearchModel documentLinkSearchModel,
                                                             @RequestParam(name = "orderBy", required = false, defaultValue = "0") Long orderBy,
                                                             @RequestParam(name = "orderDirection", required = false, defaultValue = "ASC") SortDirection orderDirection)
            throws SQLException {
        authorizationHelper.assertFullOrPartRights(String.format(rightLevelPattern, linkId), () -> {});

        // Rights are looked up for the classes named in the search model, and the search results
        // below are matched against them by document class id.
        Map<Long, Long> rightMap = getRightMap(documentLinkSearchModel.documentClasses().stream()
                .map(DocumentLinkDocumentClassSearchModel::id).toList());
        // The search runs with start 0 and limit 0 and the same sort mapping as the results
        // endpoint. Only documents whose class maps to 0 or 1 are kept.
        List<DocumentData> documentData = documentLinksSearchService.search(linkId, documentLinkSearchModel, 0L, 0L,
                        (long) (orderBy.intValue() == 0 ? 0 : orderBy.intValue() + 1), "DESC".equals(orderDirection.name()) ? 1L : 2L).getData().stream()
                .filter(document -> {
                    Long right = rightMap.get(document.getLDocClassId());
                    return right.equals(0L) || right.equals(1L);
                })
                .toList();
        List<Long> filesToConvert = new LinkedList<>();

        for (DocumentData document : documentData) {
            // Collects each kept document's file id as a Long, in search-result order, which is
            // the order handed to the merger.
            filesToConvert.add(Long.valueOf(document.getLFileId()));
        }
        // Stores the file-id list in the temp-file cache. The returned UUID is the key the GET
        // request must send.
        UUID id = exportCache.putDto(filesToConvert);

        // Appends the id as "&id=" when the URI already has a query, otherwise as "?id=". For
        // example ".../5/results/print" becomes ".../5/results/print?id=<uuid>".
        URI redirectUri = URI.create(request.getRequestURI());
        if (redirectUri.getQuery() != null) {
            redirectUri = URI.create((request.getRequestURI() + String.format("&id=%s", id)));
        } else {
            redirectUri = URI.create((request.getRequestURI() + String.format("?id=%s", id)));
        }

        return redirectUri;
    }

    @GetMapping("{linkId}/results/print")
    public void printSearchedDocumentsFromLink(HttpServletResponse response,
                                               @RequestParam UUID id,
                                               @PathVariable Long linkId)
            throws IOException{
        authorizationHelper.assertFullOrPartRights(String.format(rightLevelPattern, linkId), () -> {});
        // An unknown or already consumed id leaves the Optional empty, so orElseThrow raises
        // NoSuchElementException before any header is written.
        List<Long> filesToConvert = exportCache.<Long>getDtoList(id, Long.class).orElseThrow();
        // Invalidates the entry at once, so each stored print list can be fetched only once.
        exportCache.invalidate(id);

        // Headers are set before streaming starts, because they cannot change once the merger has
        // begun writing the body.
        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition", "attachment; filename=\"Documents.pdf\"");

        try {
            // Merges the listed files straight into the response stream. An IOException is logged
            // and rethrown, so the request still fails.
            DocsMerger.merge(filesToConvert, response.getOutputStream());
        } catch (IOException e) {
            log.error("Wystąpił błąd podczas łączenia dokumentów", e);
            throw e;
        }
    }

    @PostMapping("{linkId}/results/export/{extension}")
    public URI exportDocumentsFromLink(HttpServletRequest request,
                                       @PathVariable Long linkId,
                                       @RequestBody DocumentLinkSearchModel documentLinkSearchModel,
                                       @PathVariable String extension,
                                       @RequestParam(name = "orderBy", required = false, defaultValue = "0") Long orderBy,
                                       @RequestParam(name = "orderDirection", required = false, defaultValue = "ASC") SortDirection orderDirection) {
        authorizationHelper.assertFullOrPartRights(String.format(rightLevelPattern, linkId), () -> {});

        // Uses start 0 and limit Long.MAX_VALUE for the search, with the same sort mapping as the
        // other endpoints.
        List<DocumentData> documentData = documentLinksSearchService.search(linkId, documentLinkSearchModel, 0L, Long.MAX_VALUE,
                        (long) (orderBy.intValue() == 0 ? 0 : orderBy.intValue() + 1), "DESC".equals(orderDirection.name()) ? 1L : 2L).getData();
        // The order of the filter ids becomes the order of the index columns. prepareColumns
        // consumes this queue.
        Queue<String> columnOrder = documentLinkSearchModel.linkFilters().stream().map(DocumentSearchVariableSearchModel::id).collect(Collectors.toCollection(LinkedList::new));
        // Whether a document-date column is added is taken from the archive-date filter's
        // show-column flag.
        boolean showDate = documentLinkSearchModel.addToArchiveDate().value().getExtraValueSearchModel().isShowColumn();
        // Throws a ServiceException when the search found nothing, so an empty result never
        // reaches the column cache.
        List<Map<Long, String>> indexData = getIndexData(documentData);
        List<ExportColumn> columns = prepareColumns(documentData, indexData, columnOrder, showDate);
        return getRedirectUri(request, columns);
    }

    @GetMapping("{linkId}/results/export/{extension}")
    public void exportDocumentsFromLink(HttpServletResponse response,
                                      @PathVariable Long linkId,
                                      @PathVariable String extension,
                                      @RequestParam UUID id) throws IOException {
        authorizationHelper.assertFullOrPartRights(String.format(rightLevelPattern, linkId), () -> {});
        // Removes the cached columns and writes them in the format named by the extension path
        // segment.
        exportDocuments(getCachedColumns(id), response, extension);
    }

    private List<Map<Long, String>> getIndexData(List<DocumentData> documentData) {
        if (documentData.isEmpty()) {
            throw new ServiceException(messageHelper.getMessage("Brak_dokumentow_do_eksportu"));
        }

        // Builds one map per document, from index id to value, in the same order as documentData,
        // so row i of both lists is the same document. Collectors.toMap throws on a duplicate
        // index id or a null value.
        return documentData.stream()
                .map(list -> list.getAlIndecies().stream()
                        .collect(Collectors.toMap(IndexData::getId, IndexData::getValue)))
                .toList();
    }

    /**
     * The column list starts with the document-class name. Next comes one column per filter id
     * that exists in the first row's index map, in filter order, and the date column comes last
     * when requested. With filters ["12", "15"] and a first row holding only index 12, the columns
     * are class, index 12 and, if shown, date.
     */
    private List<ExportColumn> prepareColumns(List<DocumentData> documentData, List<Map<Long, String>> indexData, Queue<String> columnOrder, boolean showDate) {
        List<ExportColumn> columns = new LinkedList<>();
        columns.add(buildExportColumn(messageHelper.getMessage("Klasa_dokumentow"), documentData, DocumentData::getDocClassViewName));

        if (!indexData.isEmpty()) {
            Map<Long, String> firstRow = indexData.get(0);

            while (!columnOrder.isEmpty()) {
                // Polling empties the queue. An id that is not numeric makes Long.parseLong throw
                // NumberFormatException.
                String indexId = columnOrder.poll();
                if (firstRow.containsKey(Long.parseLong(indexId))) {
                    // Each index column reads its value from every row by index id. A row without
                    // that id yields null from Map.get.
                    columns.add(buildExportColumn(linkService.getLinkIndexTranslation(Long.parseLong(indexId), TranslatedFieldType.NAME),
                            indexData, indices -> indices.get(Long.parseLong(indexId))));
                }
            }
        }

        if (showDate) {
            columns.add(buildExportColumn(messageHelper.getMessage("Data_dokumentu"), documentData, DocumentData::getSDocumentDate));
        }

        return columns;
    }


    private URI getRedirectUri(HttpServletRequest request, List<ExportColumn> columns) {
        UUID id;
        // Draws random UUIDs until one is not already a key, then stores the columns under it.
        do {
            id = UUID.randomUUID();
        } while (exportColumnsCache.containsKey(id));

        exportColumnsCache.put(id, columns);
        URI redirectUri = URI.create(request.getRequestURI());

        if (redirectUri.getQuery() != null) {
            redirectUri = URI.create((request.getRequestURI() + String.format("&id=%s", id)));
        } else {
            redirectUri = URI.create((request.getRequestURI() + String.format("?id=%s", id)));
        }

        return redirectUri;
    }

    private List<ExportColumn> getCachedColumns(UUID id) {
        // Reads the entry and then removes it, so a second request with the same id finds null.
        List<ExportColumn> columns = exportColumnsCache.get(id);
        exportColumnsCache.remove(id);
        return columns;
    }

    private void exportDocuments(List<ExportColumn> columns, HttpServletResponse response, String extension) throws IOException {
        ExportModel model = ExportModel.builder()
                .title(messageHelper.getMessage("Dokumenty"))
                .columns(columns)
                .build();
        // The extension is upper-cased before Enum.valueOf, so "pdf" and "PDF" both match. An
        // unknown name throws IllegalArgumentException before any header is set.
        ExportExtension extensionEnum = ExportExtension.valueOf(extension.toUpperCase());

        response.setContentType("application/octet-stream");
        // The download name is "export." followed by the enum's own extension text, not the raw
        // path segment.
        response.setHeader("Content-Disposition", String.format("attachment; filename=\"export.%s\"", extensionEnum.getExtension()));

        exportService.export(model, extensionEnum, response.getOutputStream());
    }

    private <T> ExportColumn buildExportColumn(String name, List<T> data, Function<T, String> supplier) {
        // The resulting column takes one value from each element of data through supplier, in list
        // order.
        return ExportColumnBuilder.create().name(name).data(data).by(supplier).build();
    }
}
