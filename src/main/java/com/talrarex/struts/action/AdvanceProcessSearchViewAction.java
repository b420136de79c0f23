/*
 * Opens a saved search view. It checks that viewId and searchId are present and makes sure the
 * session's search-form cache holds a form model for that searchId. It then checks the user's
 * rights to the view and to the process the form searches, and sets the request attributes the
 * results page reads. The form model comes from the search form model of the view returned by
 * getUserSearchView, or, if that has none, from the view's configured search variables; it is
 * serialized to JSON and Base64-encoded. Each failure branch logs a failed audit entry through one
 * shared builder and forwards to "showErrorMessage". Values set through the setters override the
 * request parameters and the default forward.
 */
package com.talrarex.struts.action;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.cache.Cache;
import com.google.common.collect.ImmutableMap;
import com.talrarex.database.AdvanceSearchVariableTable;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.audit.builder.ManualAuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.search.AdvanceProcessSearchDBHelper;
import com.valdador.pwfl.search.SearchFormModelBuilder;
import com.valdador.pwfl.search.ViewVariablesToSearchModelMapper;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.view.ViewService;
import com.valdador.pwfl.view.dto.ViewDto;
import com.valdador.pwfl.view.exception.ViewDoesNotExistException;
import com.valdador.pwfl.view.service.viewRights.ViewRightsService;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.web.support.form.cache.SearchFormCache;
import com.valdador.pwfl.web.support.form.cache.SearchFormCachedItem;
import com.valdador.pwfl.web.support.form.cache.SearchResultActions;
import com.valdador.pwfl.web.util.SessionUtils;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * <p>Kluczowa dla działania viewów akcja. Odpowiada za zbudowanie modelu
 * dla formularza wyszukiwania i umieszczenie go w cache. Waliduje czy widok o danym
 * {@code viewId} istnieje i czy zalogowany użytkownik posiada prawa do przeglądania widoku i procesów w nim zdefiniowanych.</p>
 * <p>Pokazuje formularz wyszukiwania lub wywołuje wyszukanie wyników w zależności od konfiguracji widoku
 * i przekazanych parametrów.</p>
 */
@Slf4j
@Setter
public class AdvanceProcessSearchViewAction extends Action {

    /**
     * These services are resolved from the Spring context once, when the class is initialized, and
     * are shared by every instance of the action.
     */
    private static final SearchFormCache searchFormCache = SpringContext.getBean(SearchFormCache.class);

    private static final AdvanceProcessSearchDBHelper advanceProcessSearchDBHelper = SpringContext.getBean(AdvanceProcessSearchDBHelper.class);

    private static final ViewVariablesToSearchModelMapper viewVariablesToSearchModelMapper = SpringContext.getBean(ViewVariablesToSearchModelMapper.class);

    private static final ViewService viewService = SpringContext.getBean(ViewService.class);

    private static final ViewRightsService viewRightsService = SpringContext.getBean(ViewRightsService.class);

    private static final Experimental experimental = SpringContext.getBean(Experimental.class);

    private static final SearchFormModelBuilder searchFormBuilder = SpringContext.getBean(SearchFormModelBuilder.class);

    /**
     * When set, this takes precedence over the viewId request parameter.
     */
    private String viewId;

    /**
     * When set, this takes precedence over the searchId request parameter.
     */
    private String searchId;

    /**
     * The forward used on success; when null, execute falls back to "showResult".
     */
    private String forwardName;

    /**
     * <p>Kluczowa dla działania viewów metoda. Odpowiada za zbudowanie modelu
     * dla formularza wyszukiwania i umieszczenie go w cache. Waliduje czy widok o danym
     * {@code viewId} istnieje i czy zalogowany użytkownik posiada prawa do przeglądania
     * widoku i procesów w nim zdefiniowanych.</p>
     * <p>Pokazuje formularz wyszukiwania lub wywołuje wyszukanie wyników w zależności od
     * konfiguracji widoku i przekazanych parametrów.</p>
     * <ul>
     *     <li>Sprawda czy użytkownik posiada prawa do danego widoku i procesów przezeń definiowanych</li>
     *     <li>Pobiera parametry {@code viewId} i {@code searchId} z żądania, o ile nie zostały ustawione w akcji.</li>
     *     <li>Umieszcza model w cache'u sesji użytkownika pod id wyszukiwania</li>
     * </ul>
     */
    @Override
    public ActionForward execute(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) {

        // Captured before any work so the same instant serves as the audit start and, formatted,
        // as the auditStartDate attribute for the page.
        Date auditStartDate = new Date();
        // Built up front so that every failure branch can finish the same entry through
        // logAuditFail.
        ManualAuditBuilder manualAuditBuilder = ManualAuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_RUN_VIEW)
                .started(auditStartDate)
                .username(SessionUtils.getLoggedUserNameOrUnknown());
        request.setAttribute("activeTab", "WorkflowViews.do");
        String viewId = this.viewId != null ? this.viewId : request.getParameter("viewId");
        String searchId = this.searchId != null ? this.searchId : request.getParameter("searchId");
        // defaultString turns a missing viewId into an empty string, because ImmutableMap.of
        // rejects null values.
        manualAuditBuilder.params(ImmutableMap.of("viewId", StringUtils.defaultString(viewId)));

        // Both ids must be non-blank. For example, viewId=12 with no searchId goes straight to the
        // "Niepoprawne_kryteria_wyszukiwania" error without touching the cache.
        if (!StringUtils.isBlank(searchId) && !StringUtils.isBlank(viewId)) {
            log.info("Wyszukiwanie widoku o id: " + viewId);
            try {
                Cache<String, SearchFormCachedItem> cache = searchFormCache.getCache(request.getSession(false));
                // The map is read here to decide whether a form must be built, and again at the
                // end to fetch the encoded form for the page.
                Map<String, SearchFormCachedItem> sessionCache = cache.asMap();
                // Long.valueOf throws NumberFormatException for a non-numeric viewId, which the
                // generic handler reports as "Nieoczekiwany_blad". The view is loaded before the
                // cache check because both rights checks need it.
                ViewDto viewDto = viewService.getView(Long.valueOf(viewId));

                // A form is built only on the first request for a given searchId. Later requests
                // with the same searchId reuse the cached item, including its result actions.
                if (!sessionCache.containsKey(searchId)) {
                    String searchFormModel = null;
                    ObjectMapper mapper = new ObjectMapper();
                    ViewDto userSearchView = viewService.getUserSearchView(viewId);
                    // The result actions combine two settings of the requested view with the
                    // latest-activity flag of the user search view.
                    SearchResultActions searchResultActions = new SearchResultActions(viewDto.isAcceptManyTasks(), userSearchView.isShowOnlyLatestActivityDetails(), viewDto.isAcceptFromAllPages());
                    String viewSearchFormModel = userSearchView.getSearchFormModel();

                    // The stored model is rebuilt with type information; when the view has none,
                    // searchFormModel stays null and the fallback below is used.
                    if (viewSearchFormModel != null) {
                        SearchFormModelDto searchFormModelDto = searchFormBuilder.buildSearchFormModelWithTypeInfo(viewSearchFormModel);
                        searchFormModel = mapper.writeValueAsString(searchFormModelDto);
                    }

                    // The fallback maps the view's configured search variable rows into a form
                    // model.
                    if (searchFormModel == null) {
                        List<AdvanceSearchVariableTable> searchVariablesForView = advanceProcessSearchDBHelper.getSearchVariablesForView(Long.valueOf(viewId));
                        searchFormModel = mapper.writeValueAsString(viewVariablesToSearchModelMapper.map(searchVariablesForView));
                    }

                    // JSON is encoded as UTF-8 bytes and then Base64, and cached with an empty
                    // list and the result actions.
                    String encodedSearchFormModel = Base64.getEncoder().encodeToString(searchFormModel.getBytes(StandardCharsets.UTF_8));
                    searchFormCache.cacheSearchForm(request.getSession(false),
                            searchId,
                            new SearchFormCachedItem(encodedSearchFormModel, Collections.emptyList(), searchResultActions));

                }
                // Rights are checked only after caching, so a user without rights still leaves a
                // cache entry for the searchId, but the request ends on the error page.
                String username = UserContext.current().getUser().getUserName();
                if (!viewRightsService.hasRightsToView(viewDto, username)) {
                    request.setAttribute("message", MessageHelper.getMessage("Brak_uprawnien_do_widoku"));
                    logAuditFail(manualAuditBuilder);
                    return mapping.findForward("showErrorMessage");
                }

                // The process definition id is taken from the cached form model, so the process
                // right is checked against the process the form will search.
                SearchFormModelDto searchFormModelDto = searchFormCache.getSearchFormFromCache(searchId).get();
                String processDefId = searchFormModelDto.getProcessVariablesSearchModel().getProcessDefinitionId();

                // The view owner's username is passed along with the current user to the
                // process-in-view check.
                if (!viewRightsService.hasRightsToProcessInView(processDefId, viewDto.getOwnerUsername(), username)) {
                    request.setAttribute("message", MessageHelper.getMessage("brak_uprawnien_do_procesu_w_widoku", new Object[]{username, processDefId}));
                    logAuditFail(manualAuditBuilder);
                    return mapping.findForward("showErrorMessage");
                }

                // Rebuilds the full URL of this request. For a query of viewId=12&searchId=abc,
                // the attribute is the request URL followed by "?viewId=12&searchId=abc"; without
                // a query string, it is the bare URL.
                String redirectUrl = request.getQueryString() != null
                        ? request.getRequestURL() + "?" + request.getQueryString()
                        : request.getRequestURL().toString();
                request.setAttribute("redirectUrl", redirectUrl);
                request.setAttribute("searchId", searchId);
                request.setAttribute("viewId", viewId);
                request.setAttribute("encodedSearchFormModel", sessionCache.get(searchId).encodedSearchForm());
                request.setAttribute("auditStartDate", getFormattedDate(auditStartDate));

            } catch (ViewDoesNotExistException e) {
                // The exception's own message is shown, unlike the other branches, which show
                // translated message keys.
                request.setAttribute("message", e.getMessage());
                logAuditFail(manualAuditBuilder);
                return mapping.findForward("showErrorMessage");
            } catch (JsonProcessingException e) {
                // The form model could not be serialized to JSON, so it is reported to the user as
                // invalid search criteria.
                log.error("Błąd podczas parsowania formularza wyszukiwania", e);
                request.setAttribute("message", MessageHelper.getMessage("Niepoprawne_kryteria_wyszukiwania"));
                logAuditFail(manualAuditBuilder);
                return mapping.findForward("showErrorMessage");
            } catch (Exception e) {
                // Any other failure, including a non-numeric viewId, is logged and shown as an
                // unexpected error.
                log.error("Błąd podczas parsowania formularza wyszukiwania", e);
                request.setAttribute("message", MessageHelper.getMessage("Nieoczekiwany_blad"));
                logAuditFail(manualAuditBuilder);
                return mapping.findForward("showErrorMessage");
            }
        } else {
            request.setAttribute("message", MessageHelper.getMessage("Niepoprawne_kryteria_wyszukiwania"));
            logAuditFail(manualAuditBuilder);
            return mapping.findForward("showErrorMessage");
        }

        // Reached only after both rights checks pass.
        return mapping.findForward(forwardName != null ? forwardName : "showResult");
    }

    /**
     * Marks the shared entry as failed, then builds and logs it, so it carries the start date,
     * username and viewId set at the top of execute.
     */
    private void logAuditFail(ManualAuditBuilder manualAuditBuilder) {
        manualAuditBuilder.success(false)
                .build()
                .log();
    }

    /**
     * The pattern gives the date, a literal T, the time with milliseconds and a numeric zone
     * offset such as +0100. A new formatter per call avoids sharing a SimpleDateFormat, which is
     * not thread-safe, across requests.
     */
    private String getFormattedDate(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        dateFormat.setTimeZone(TimeZone.getDefault());

        return dateFormat.format(date);
    }
}
