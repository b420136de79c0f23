/*
 * Serves a POST endpoint that searches activities through a saved view and returns one page of
 * rows with a total count. The handler first checks that pagination is given, then that the view
 * exists, then that it is among the views available to the user. After that it builds a search
 * model from the view's variables, narrows it with any filters from the request body, runs the
 * search and converts the counted result. The exception handlers in the same class turn the thrown
 * exceptions into 400, 403 and 500 responses.
 */
package com.valdador.pwfl.web.controller.api.workflow.activity.finder.view.controller;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.util.AdvanceSearchResult;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.search.AdvanceProcessSearchDBHelper;
import com.valdador.pwfl.search.AdvanceProcessSearchService;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.PaginationException;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.ViewVariablesToSearchModelMapper;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.view.DetailedViewFetchType;
import com.valdador.pwfl.view.ViewService;
import com.valdador.pwfl.view.dto.ViewWithRightLevelDto;
import com.valdador.pwfl.view.exception.NoPermissionToViewException;
import com.valdador.pwfl.view.exception.ViewDoesNotExistException;
import com.valdador.pwfl.web.controller.api.workflow.activity.finder.view.results.converter.ActivityViewFinderResultConverter;
import com.valdador.pwfl.web.controller.api.workflow.activity.finder.view.results.dto.ActivityViewFinderResults;
import com.valdador.pwfl.web.controller.api.workflow.activity.finder.view.search.dto.ActivityViewSearchCriteria;
import com.valdador.pwfl.web.controller.api.workflow.activity.finder.view.search.mapper.ActivityViewSearchModelMapper;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.web.support.ajax.ResponseMessageLevel;
import com.valdador.pwfl.web.support.ajax.RestResponse;
import com.valdador.pwfl.web.support.ajax.RestResult;
import com.valdador.pwfl.web.util.SessionUtils;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Slf4j
@Controller
@RequestMapping(value = "/activities/find")
@Api(
        value = "Activity view based finder",
        tags = {"activities", "views"}
)
public class ActivityViewFinderController {

    @Autowired
    private AdvanceProcessSearchService advanceProcessSearchService;
    @Autowired
    private ActivityViewFinderResultConverter activityViewFinderResultConverter;
    @Autowired
    private ViewService viewService;
    @Autowired
    private MessageHelperBean messageHelper;
    // The DB helper loads the view's configured search variables, which the mapper below turns
    // into the search form model.
    @Autowired
    private AdvanceProcessSearchDBHelper advanceProcessSearchDBHelper;
    @Autowired
    private ViewVariablesToSearchModelMapper viewVariablesToSearchModelMapper;
    @Autowired
    private ActivityViewSearchModelMapper activityViewSearchModelMapper;


    // Requires both start and limit even though Spring treats them as optional. Any failure after
    // the permission checks leaves this method as a ServiceException.
    @ApiOperation(value = "Get activity id, process id, process data from view.",
            notes = "Retrieves a count and results list from view. Enable to filter results with filter lists")
    @ApiImplicitParam(
            name = "activityViewSearchCriteria",
            value = "Container for DTO objects with filtering criteria",
            dataType = "ActivityViewSearchCriteria",
            paramType = "body")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Ok"),
            @ApiResponse(code = 400, message = "Bad Request"),
            @ApiResponse(code = 403, message = "Forbidden")})
    @RequestMapping(value = "byView/{viewId}", method = RequestMethod.POST)
    public
    @ResponseBody
    ActivityViewFinderResults getActivitiesByView(@ApiParam(value = "ID of the view to search", required = true)
                                                  @PathVariable Long viewId,

                                                  @ApiParam("Filtering criteria")
                                                  @RequestBody(required = false) ActivityViewSearchCriteria activityViewSearchCriteria,

                                                  @ApiParam(value = "Starting index for pagination", required = true)
                                                  @RequestParam(required = false) Integer start,

                                                  @ApiParam(value = "Maximum number of results to return", required = true)
                                                  @RequestParam(required = false) Integer limit,

                                                  @ApiParam(value = "Sorting property. Only variables/headers defined in view configuration can be used. " +
                                                          "For headers use names specified in requestBody section. " +
                                                          "For incorrect sorting property API returns 0 results without any error message. " +
                                                          "When not present processId is default value.",
                                                          required = false)
                                                  @RequestParam(required = false, defaultValue = "processId") String sortBy,

                                                  @ApiParam(value = "Sorting direction. Possible values are ASC or DESC. " +
                                                          "When not present ASC is default value.", required = false)
                                                  @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) throws ViewDoesNotExistException, NoPermissionToViewException {

        // Declaring start and limit optional to Spring lets a missing value reach this check, so
        // it ends as a localized 400 from handleBadRequest rather than a framework binding error.
        if (start == null || limit == null) {
            throw new PaginationException(messageHelper.getMessage("Brak_wymaganych_paremetrow_paginacji"));
        }

        // The logged-in user's name is handed to the search service below together with the search
        // model.
        String userName = SessionUtils.getLoggedUserName();

        // The available views are fetched before the existence check, but they are only consulted
        // after it. So an unknown viewId yields 400 (ViewDoesNotExistException), not 403, even
        // though it would also be missing from this list.
        List<ViewWithRightLevelDto> viewsForUser = viewService.getAvailableViews(DetailedViewFetchType.ALL);
        // The returned view is discarded; only a null result matters here.
        Optional
                .ofNullable(viewService.getView(viewId))
                .orElseThrow(() -> new ViewDoesNotExistException(messageHelper.getMessage("Widok_nie_istnieje", new Object[]{viewId})));

        // Permission means a view with the same id appears in the user's available list. No match
        // raises NoPermissionToViewException, which maps to 403.
        Optional<ViewWithRightLevelDto> viewAvailableForUser = viewsForUser.stream()
                .filter(viewDto -> viewDto.getId().equals(viewId))
                .findFirst();
        viewAvailableForUser.orElseThrow(() -> new NoPermissionToViewException(messageHelper.getMessage("Brak_uprawnien_do_widoku")));

        // Every exception in this block, checked or runtime, is wrapped in ServiceException and
        // answered with 500. A PaginationException raised by the search service itself therefore
        // surfaces as 500, not 400.
        try {
            List<AdvanceSearchVariableTable> searchVariablesForView = advanceProcessSearchDBHelper.getSearchVariablesForView(viewId);
            // The view's variables define the base search form; request filters are layered on top
            // of it.
            SearchFormModelDto searchFormModel = viewVariablesToSearchModelMapper.map(searchVariablesForView);

            // A missing request body means the search runs with the view configuration alone.
            if (activityViewSearchCriteria != null) {
                activityViewSearchModelMapper.applySearchFilters(searchFormModel, activityViewSearchCriteria);
            }

            // start, limit, sortBy and sortDirection are passed through unchanged. When not given,
            // sortBy defaults to processId and sortDirection to ASC.
            CountedResult<AdvanceSearchResult> extendedSearchResults = advanceProcessSearchService.search(searchFormModel, userName, start, limit, sortBy, sortDirection, false);

            // The converter turns the counted search result into the response's row list and
            // total.
            return activityViewFinderResultConverter.convert(extendedSearchResults);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    // Answers a missing view or missing pagination with 400. The exception message is logged at
    // info level and returned in a RestResult flagged false.
    @ExceptionHandler({ViewDoesNotExistException.class, PaginationException.class})
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public
    @ResponseBody
    RestResult handleBadRequest(Throwable t) {
        log.info(t.getMessage());
        return new RestResult(false, t.getMessage());
    }

    // Answers a view the user may not access with 403, using the same body shape as
    // handleBadRequest.
    @ExceptionHandler(NoPermissionToViewException.class)
    @ResponseStatus(HttpStatus.FORBIDDEN)
    public
    @ResponseBody
    RestResult handleForbiddenRequest(Throwable t) {
        log.info(t.getMessage());
        return new RestResult(false, t.getMessage());
    }

    // Answers wrapped failures with 500. It returns a RestResponse at ERROR level rather than a
    // RestResult, so its body differs from the other two handlers.
    @ExceptionHandler(ServiceException.class)
    @ResponseStatus(value = HttpStatus.INTERNAL_SERVER_ERROR)
    public
    @ResponseBody
    RestResponse<?> handleServiceException(ServiceException e) {
        log.info(e.getMessage());
        return new RestResponse<>(e.getMessage(), ResponseMessageLevel.ERROR);
    }
}
