/*
 * Runs a full-text search over document-class indexes for the logged-in user and exports the same
 * results as a downloadable file. fullTextResult keeps only the selected classes that the user may
 * see and whose index directory has entries. It searches them on the "content" and "index" fields,
 * turns each hit into a result DTO through prepareFullTextSearchResults, then sorts and pages the
 * list. The condition query and the modify and delete rights are looked up once per document class
 * per request, through maps that fullTextResult creates and passes down. exportDocumentsFromClass
 * calls fullTextResult with paging widened to the whole list and writes the rows through
 * ExportService.
 */
package com.valdador.pwfl.web.controller.api.documents.fulltextsearch;

import com.talrarex.database.DBManagement;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.talrarex.util.DocumentData;
import com.talrarex.util.FullTextSearch.Document;
import com.talrarex.util.FullTextSearch.SearchFiles;
import com.talrarex.util.FullTextSearch.meta.SearchMeta;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.documents.DocumentsSearchResultFileDto;
import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.ExportColumn;
import com.valdador.pwfl.export.model.ExportColumnBuilder;
import com.valdador.pwfl.export.model.ExportModel;
import com.valdador.pwfl.export.service.ExportService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.DtoComparator;
import com.valdador.pwfl.util.Paginator;
import com.valdador.pwfl.web.util.SessionUtils;

import io.swagger.annotations.Api;

import javax.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/documents/search/fullText")
@Api(hidden = true)
@Slf4j
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class DocumentsFullTextSearchController {

    /**
     * Built with new rather than supplied by Spring; it is used only for the GetDocument lookup in
     * prepareFullTextSearchResults.
     */
    private final DBManagement dbManagement = new DBManagement();
    private final DocumentClassService documentClassService;
    private final ExportService exportService;
    private final MessageHelperBean messageHelper;

    @PostMapping
    public CountedResult<DocumentsSearchResultFileDto> fullTextResult(@RequestBody DocumentFullTextSearchDto documentFullTextSearchDto) {
        String userName = SessionUtils.getLoggedUserName();
        Set<Document> contentSearchResults = new HashSet<>();
        Set<Document> indexSearchResults = new HashSet<>();

        // A null or empty phrase returns an empty page for the requested start and limit, without
        // searching or checking any class.
        if (StringUtils.isEmpty(documentFullTextSearchDto.getPhrase())) {
            return Paginator.<DocumentsSearchResultFileDto>forAll(new ArrayList<>()).viewPageByOffset(documentFullTextSearchDto.getStart(), documentFullTextSearchDto.getLimit());
        }


        String sourcePhrase = documentFullTextSearchDto.getPhrase();
        // The raw phrase is never sent to the search; only the fixQuotes result goes into the
        // meta.
        String phrase = fixQuotes(sourcePhrase);

        SearchMeta meta = new SearchMeta();
        meta.setPhrase(phrase);
        meta.setShowContent(documentFullTextSearchDto.getShowContent());
        // Acts as an allow-list: selected ids that are not among the user's classes are skipped
        // without an error.
        List<DocumentClass> userDocumentClasses = documentClassService.getDocumentClassesForUser(userName, false);
        List<String> directories = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(documentFullTextSearchDto.getSelectedClasses())) {
            documentFullTextSearchDto.getSelectedClasses().forEach(selectedClass -> {
                DocumentClass docClass = documentClassService.get(selectedClass);
                if (userDocumentClasses.stream().anyMatch(userDocClass -> docClass.getId().equals(userDocClass.getId()))) {
                    File documentClassPath = new File(docClass.getIndexPath());

                    // A class is searched only if its index path exists and lists at least one
                    // entry, so a class with an empty index counts as not selected.
                    if (documentClassPath.exists() && Objects.requireNonNull(documentClassPath.listFiles()).length > 0) {
                        directories.add(docClass.getIndexPath());
                    }
                }
            });
        }

        if (!directories.isEmpty()) {
            // Search failures are logged and rethrown, so a failed search is not returned as an
            // empty or partial page.
            try {
                // Both searches use the same directories and meta; the first collects hits in the
                // content field, the second hits in the index field.
                contentSearchResults.addAll(SearchFiles.Search(directories, "content", meta));
                indexSearchResults.addAll(SearchFiles.Search(directories, "index", meta));
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
                throw new IllegalStateException(ex.getMessage(), ex);
            }

            List<DocumentsSearchResultFileDto> results = new ArrayList<>();

            // These caches live for one request and are shared by every
            // prepareFullTextSearchResults call, so each class's condition query and rights are
            // fetched once.
            Map<Long, String> conditionQueryCache = new HashMap<>();
            Map<String, Boolean> modifyRightCache = new HashMap<>();
            Map<String, Boolean> deleteRightCache = new HashMap<>();

            // Content hits are converted first, and their extract is taken from the matched
            // content.
            if (!contentSearchResults.isEmpty()) {
                for (Document document : contentSearchResults) {
                    DocumentsSearchResultFileDto foundDocument = prepareFullTextSearchResults(document, true, userName, conditionQueryCache, modifyRightCache, deleteRightCache);
                    if (foundDocument != null) {
                        results.add(foundDocument);
                    }
                }
            }
            if (!indexSearchResults.isEmpty()) {
                for (Document document : indexSearchResults) {
                    // Index hits already in the content set are skipped, so a document matched by
                    // both searches appears once, with its content extract.
                    if (!contentSearchResults.contains(document)) {
                        DocumentsSearchResultFileDto foundDocument = prepareFullTextSearchResults(document, false, userName, conditionQueryCache, modifyRightCache, deleteRightCache);
                        if (foundDocument != null) {
                            results.add(foundDocument);
                        }
                    }
                }
            }

            // With the DTO defaults the list is ordered by score, highest first; string fields
            // compare ignoring case.
            results.sort(DtoComparator.of(DocumentsSearchResultFileDto.class, documentFullTextSearchDto.getSortBy(), documentFullTextSearchDto.getSortDirection()).withIgnoreCase(true));

            // Paging is applied only after the full list is built and sorted, so start and limit
            // cut the sorted list.
            return Paginator.forAll(results).viewPageByOffset(documentFullTextSearchDto.getStart(), documentFullTextSearchDto.getLimit());
        } else {
            // Reached when no selected class passed both checks above, including when no class was
            // selected at all.
            throw new IllegalArgumentException(MessageHelper.getMessage("Nie_wybrano_zadnej_klasy_dokumentow_lub_w_wybranych_klasach_nie_ma_indeksow"));
        }
    }

    @GetMapping("export/{extension}")
    public void exportDocumentsFromClass(HttpServletResponse response, DocumentFullTextSearchDto documentFullTextSearchDto, @PathVariable String extension) throws IOException {
        // Start 0 and limit Integer.MAX_VALUE make the page hold every result, so the export is
        // not cut to one page.
        documentFullTextSearchDto.setLimit(Integer.MAX_VALUE);
        documentFullTextSearchDto.setStart(0);
        List<DocumentsSearchResultFileDto> documents = fullTextResult(documentFullTextSearchDto).getData();

        List<ExportColumn> columns = new LinkedList<>();
        columns.add(buildExportColumn(messageHelper.getMessage("Klasa_dokumentu"), documents, DocumentsSearchResultFileDto::docClassName));
        // The content column is added only when showContent is TRUE; null counts as false.
        if (Boolean.TRUE.equals(documentFullTextSearchDto.getShowContent())) {
            columns.add(buildExportColumn(messageHelper.getMessage("Tresc"), documents, DocumentsSearchResultFileDto::extract));
        }
        // The score is already scaled by 100, so a raw search score of 0.4237 is written as
        // "42.4", using the default locale's decimal separator.
        columns.add(buildExportColumn(messageHelper.getMessage("Trafnosc"), documents, doc -> String.format("%.1f", doc.score())));

        ExportModel model = ExportModel.builder()
                .title(messageHelper.getMessage("Dokumenty"))
                .columns(columns)
                .build();

        // An extension that matches no constant makes Enum.valueOf throw IllegalArgumentException
        // before any header is set.
        ExportExtension extensionEnum = ExportExtension.valueOf(extension.toUpperCase());
        response.setContentType(MediaType.APPLICATION_OCTET_STREAM_VALUE);
        response.setHeader(HttpHeaders.CONTENT_DISPOSITION, String.format("attachment; filename=\"export.%s\"", extensionEnum.getExtension()));
        exportService.export(model, extensionEnum, response.getOutputStream());
    }

    private ExportColumn buildExportColumn(String name,
                                           List<DocumentsSearchResultFileDto> data,
                                           Function<DocumentsSearchResultFileDto, String> supplier) {
        return ExportColumnBuilder.create()
                .name(name)
                .data(data)
                .by(supplier)
                .build();
    }

    // Escapes a single unescaped double quote in the phrase
    private String fixQuotes(String phrase) {
        // Example: the phrase say "hi has one quote not preceded by a backslash, so it becomes say
        // \"hi; the phrase a \"b and any phrase with two quotes are returned unchanged.
        int countQ = StringUtils.countMatches(phrase, "\"");
        // The index-zero test comes first, so charAt never reads position -1 for a leading quote.
        if (countQ == 1 && (phrase.indexOf("\"") == 0 || phrase.charAt(phrase.indexOf("\"") - 1) != '\\')) {
            return phrase.replace("\"", "\\\"");
        }
        return phrase;
    }

    private DocumentsSearchResultFileDto prepareFullTextSearchResults(Document document, boolean isContentSearch, String username, Map<Long, String> conditionQueryCache, Map<String, Boolean> modifyRightCache, Map<String, Boolean> deleteRightCache) {
        DocumentsSearchResultFileDto result = null;
        // The type id string is parsed with Long.valueOf, which throws NumberFormatException if it
        // is not numeric.
        DocumentClass documentClassEntity = documentClassService.get(Long.valueOf(document.getTypeId()));
        // The class's condition query is passed to GetDocument together with the document ids.
        String conditionQuery = getConditionQuery(username, conditionQueryCache, documentClassEntity.getId());
        DocumentData documentData = dbManagement.GetDocument(document.getTypeId(), document.getDocumentId(), conditionQuery);
        // When GetDocument returns null, this method returns null and the caller leaves the hit
        // out of the results.
        if (documentData != null) {
            String className = documentClassService.getDocumentClassTranslation(documentClassEntity.getId(), TranslatedFieldType.NAME);
            // The score is multiplied by 100, so 0.85 becomes 85.0.
            float score = document.getScore() * 100;

            // The rights are looked up through the per-request caches, keyed by the document's
            // type id.
            Boolean hasModifyRight = getModifyRight(username, modifyRightCache, document);
            Boolean hasDeleteRight = getDeleteRight(username, deleteRightCache, document);

            String extract = getExtract(document, isContentSearch, documentData);

            result = new DocumentsSearchResultFileDto(documentData.getLDocumentId(), documentClassEntity.getId(), className, documentData.getLFileId(), score, extract, hasModifyRight, hasDeleteRight);
        }
        return result;
    }

    @Nullable
    private String getExtract(Document document, boolean isContentSearch, DocumentData documentData) {
        String extract;
        if (isContentSearch) {
            extract = document.getContent();
        } else {
            // For index hits the extract joins the non-blank index values as "name : value" pairs
            // separated by ", ", for example "Name A : 17, Name B : x".
            extract = documentData.getAlIndecies().stream().filter(documentIndexes -> StringUtils.isNoneBlank(documentIndexes.getValue())).map(documentIndexes -> {
                return documentClassService.getDocumentClassIndexTranslation(documentIndexes.getId(), TranslatedFieldType.NAME) + " : " + documentIndexes.getValue();
            }).collect(Collectors.joining(", "));
        }
        // Any exception while re-encoding is logged, and the extract is returned as it was.
        try {
            extract = new String(extract.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
        return extract;
    }

    private String getConditionQuery(String username, Map<Long, String> conditionQueryCache, Long docClassEntityId) {
        String conditionQuery;
        // containsKey is used rather than a null check, so a null condition query is cached too
        // and not requested again.
        if (!conditionQueryCache.containsKey(docClassEntityId)) {
            conditionQuery = Authorization.GetDocClassConditionProtection(" ", username, String.valueOf(docClassEntityId));
            conditionQueryCache.put(docClassEntityId, conditionQuery);
        } else {
            conditionQuery = conditionQueryCache.get(docClassEntityId);
        }
        return conditionQuery;
    }

    private Boolean getModifyRight(String username, Map<String, Boolean> modifyRightCache, Document document) {
        Boolean hasModifyRight;
        String documentType = document.getTypeId();
        // Computed once per type id within a request; later documents of the same type reuse the
        // cached Boolean.
        if (!modifyRightCache.containsKey(documentType)) {
            hasModifyRight = hasModifyRight(document, username);
            modifyRightCache.put(documentType, hasModifyRight);
        } else {
            hasModifyRight = modifyRightCache.get(documentType);
        }
        return hasModifyRight;
    }

    private Boolean getDeleteRight(String username, Map<String, Boolean> deleteRightCache, Document document) {
        Boolean hasDeleteRight;
        String documentType = document.getTypeId();
        // Same per-type caching as getModifyRight, kept in its own map.
        if (!deleteRightCache.containsKey(documentType)) {
            hasDeleteRight = hasDeleteRight(document, username);
            deleteRightCache.put(documentType, hasDeleteRight);
        } else {
            hasDeleteRight = deleteRightCache.get(documentType);
        }
        return hasDeleteRight;
    }

    private boolean hasDeleteRight(Document document, String username) {
        // The delete right path is built from the document's type id; the right counts as granted
        // only when CheckRight returns 0.
        String rightType = RightTreeBuilder.builder().system().archive().docClasses().custom(document.getTypeId()).delete().build();
        return Authorization.CheckRight(rightType, username, false) == 0;
    }

    private boolean hasModifyRight(Document document, String username) {
        // Same as hasDeleteRight, but for the modify right in that class's path.
        String rightType = RightTreeBuilder.builder().system().archive().docClasses().custom(document.getTypeId()).modify().build();
        return Authorization.CheckRight(rightType, username, false) == 0;
    }
}
