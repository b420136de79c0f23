/*
 * Serves the user's own workflow activities over REST, split into open and finished states, with
 * endpoints to list, count, export and list process types. Each endpoint matches the {state} path
 * segment against the state enum's path without regard to case, then a switch binds one
 * ActivityService method reference to a small functional interface, which is called with the
 * logged-in user's name. List endpoints map entities to DTOs on a pool, write an audit record, and
 * rebuild a per-session sequential cache when the total is large. Export takes two calls: a POST
 * stores a DTO list in a temp file cache and returns a URI carrying its id, and a GET on that URI
 * reads and drops the entry or reloads the data, then streams the file.
 */
package com.valdador.pwfl.web.controller.api.workflow.activity.advanced;

import com.google.common.collect.ImmutableMap;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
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
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.Exceptions;
import com.valdador.pwfl.util.ThreadPoolExecutor;
import com.valdador.pwfl.web.dto.archive.ProcessTypeDto;
import com.valdador.pwfl.web.support.ajax.RestResult;
import com.valdador.pwfl.web.util.SessionUtils;
import com.valdador.pwfl.workflow.activity.ActivitiesCounter;
import com.valdador.pwfl.workflow.activity.ActivitiesProvider;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.FinishedUserActivity;
import com.valdador.pwfl.workflow.activity.FinishedUserActivityState;
import com.valdador.pwfl.workflow.activity.OpenUserActivityState;
import com.valdador.pwfl.workflow.activity.UserActivity;
import com.valdador.pwfl.workflow.activity.internal.dto.UserActivityDto;
import com.valdador.pwfl.workflow.activity.internal.dto.UserActivityStatus;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivityCache;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivityProvider;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialCacheSourceType;
import com.valdador.pwfl.workflow.activity.sequential.cache.activities.SequentialActivityUserActivitiesMapper;
import com.valdador.pwfl.workflow.activity.sequential.cache.activities.SequentialCacheKeyUserActivities;
import com.valdador.pwfl.workflow.activity.sequential.cache.activities.UserActivitySequentialMeta;
import com.valdador.pwfl.workflow.activity.util.UserActivityMapper;
import com.valdador.pwfl.workflow.process.ProcessService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import javax.annotation.PostConstruct;

import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Handles operation on user activities based on fine-granied states
 *
 */

@RestController
@RequestMapping("/activities/advanced")
@Api(value = "Advanced Activities",
	tags = "activities",
	description = "Advanced activities operations")
@Slf4j
public class AdvancedActivityController {

	/**
	 * SimpleDateFormat is not thread-safe, and this one instance is shared by every export on this
	 * controller, so each export column that formats a date takes a lock on it first. The pattern
	 * uses a 24-hour clock with seconds.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Autowired
	private ActivityService activityService;

	@Autowired
	private ProcessService processService;

	@Autowired
	private UserActivityMapper userActivityMapper;

	@Autowired
	private ExportService exportService;

	@Autowired
	private MessageHelperBean messageHelper;

	@Autowired
	private SequentialActivityCache sequentialActivityCache;

	@Autowired
	private SequentialActivityUserActivitiesMapper sequentialActivityUserActivitiesMapper;

	@Autowired
	private TransactionWrapper transactionWrapper;

	@Autowired
	private CacheFactory cacheFactory;

	/**
	 * Set only by init after injection; export endpoints use it to hold a client-posted list
	 * between the POST and the following GET.
	 */
	private PlusWorkflowTempFileCache exportCache;

	/**
	 * Runs once after field injection, because cacheFactory is still null when the constructor
	 * runs; the temp file cache uses the builder's default config.
	 */
	@PostConstruct
    private void init() {
        this.exportCache = this.cacheFactory.createTempFileCache(SystemCacheId.ADVANCED_ACTIVITY_EXPORT_CACHE,
                TempFileCacheConfig
                        .builder()
                        .build());
    }

	@GetMapping("my/open/{state}")
	@ResponseBody
	@ApiOperation(value = "Downloading finished tasks",
		notes = "Retrieves a list of finished activities for user with state")
	@ApiResponses({
		@ApiResponse(
			code = 200,
			message = "Ok"),
		@ApiResponse(
			code = 403,
			message = "Forbidden")
	})
	public CountedResult<UserActivityDto> getOpenActivitiesAssignedToUserForState(
		HttpServletRequest request,
		@ApiParam(value = "State of the tasks",
			required = true)
		@PathVariable String state,
		@ApiParam(value = "List of id definitions of processes to which open tasks can belong or empty",
			required = true)
		@RequestParam(required = false, defaultValue = "")
		List<String> processDefinitionIds,
		@ApiParam(value = "Result number from which results are to be returned",
			required = true)
		@RequestParam(required = false)
		Integer start,
		@ApiParam(value = "Number of returned results",
			required = true)
		@RequestParam(required = false)
		Integer limit,
		@ApiParam(value = "Sort by",
			required = false,
			defaultValue = "activityDate")
		@RequestParam(required = false, defaultValue = "activityDate")
		String sortBy,
		@ApiParam(value = "Sort direction",
			required = false,
			defaultValue = "DESC")
		@RequestParam(required = false, defaultValue = "DESC")
		SortDirection sortDirection,
		@ApiParam(value = "Is gadget request",
			required = false)
		@RequestParam(required = false)
		boolean gadget
		) {

		// Finds the open state whose path equals the segment, ignoring case, so "New" and "new"
		// resolve the same way. An unknown segment throws an IllegalArgumentException with no
		// message, which the handler at the end of the class turns into a 400 response.
		OpenUserActivityState activityState = Arrays
			.stream(OpenUserActivityState.values())
			.filter(stateEnum -> stateEnum.getPath().equalsIgnoreCase(state)
				
			)
			.findFirst()
			.orElseThrow(IllegalArgumentException::new);
		// The audit builder is created before the provider is chosen, so the default branch below
		// can record a failure with the same parameters.
		AuditBuilder auditBuilder = AuditBuilder
			.getInstance()
			.type(AuditTypes.AUDIT_OPEN_USER_ACTIVITIES)
			.params(
				getOpenActivitiesAuditParams(activityState, processDefinitionIds, sortBy, sortDirection));
		// Each method reference below has the same six arguments (user name, process definition
		// ids, start, limit, sort field, sort direction), so the code after the switch doesn't
		// depend on the state.
		final ActivitiesProvider provider;
		switch (activityState) {
			case OPEN:
				provider = activityService::getOpenActivitiesAssignedToUser;
				break;
			case NEW:
				provider = activityService::getNewActivitiesAssignedToUser;
				break;
			case RUNNING:
				provider = activityService::getRunningActivitiesAssignedToUser;
				break;
			case WAITING_TO_START:
				provider = activityService::getWaitingToStartActivitiesAssignedToUser;
				break;
			case IN_SUBSTITUTION:
				provider = activityService::getActivitiesInSubstitutionAssignedToUser;
				break;
			case EXCEEDED_DEADLINE:
				provider = activityService::getOpenActivitiesWithExceededDeadlineAssignedToUser;
				break;
			// Reached only if OpenUserActivityState has a constant with no case above; it is
			// audited as a failure and then reported as a 400.
			default:
				auditBuilder.buildFailure(request);
				throw new IllegalArgumentException("Unsupported enum value " + activityState);
		}
		String userName = SessionUtils.getLoggedUserName();

		CountedResult<UserActivity> activities;
		List<UserActivityDto> result;
		try {
			activities = provider.getActivities(
				userName,
				processDefinitionIds,
				start,
				limit,
				sortBy,
				sortDirection);
			// The locale is read here on the request thread because LocaleContextHolder is
			// thread-bound; the mapper lambdas run on pool threads and would not see the request's
			// locale.
			Locale locale = LocaleContextHolder.getLocale();
			// Each UserActivity becomes a DTO concurrently. The result list is then used as the
			// page data, so later code relies on it holding one DTO per fetched activity.
			result = ThreadPoolExecutor.mapConcurrently(
				activities.getData(),
				userActivity -> userActivityMapper.toUserActivityDto(userActivity, locale)
			);
		} catch (Exception e) {
			// Gadget requests never write a failure audit; for all other requests the failure is
			// recorded and the exception still reaches the caller.
			if(!gadget) {
				auditBuilder.buildFailure(request);
			}
			throw e;
		}

		// A limit of 1000 or more counts as a bulk cache request and gets no success audit. For
		// example, limit=50 or no limit is audited, while limit=1000 is not. Gadget requests are
		// never audited on success either.
		boolean isCacheRequest = limit != null && limit >= 1000;
		if (!isCacheRequest && !gadget){
			auditBuilder.buildSuccess(request);
		}

		CountedResult<UserActivityDto> results = new CountedResult<>(activities.getTotal(), result);
		// Reruns the same query as this request, with the same user, filters and sort, but for a
		// start and limit the cache chooses, so the sequential cache can load further pages later.
		// sneakyThrows lets the lambda throw checked exceptions without declaring them.
		final SequentialActivityProvider sequentialActivityProvider = (start1, limit1) -> sequentialActivityUserActivitiesMapper.mapOpenActivities(Exceptions.sneakyThrows(() -> provider.getActivities(
			userName,
			processDefinitionIds,
			start1,
			limit1,
			sortBy,
			sortDirection).getData()));
		// getSession(false) does not create a session, so this step expects the caller to already
		// have one; the session id is the cache key. Passing true marks every cached entry as
		// open.
		cacheSequentialActivities(results, start, limit, request.getSession(false).getId(), sequentialActivityProvider, true);

		return results;
	}

	@GetMapping("my/open/{state}/count")
	@ResponseBody
	@ApiOperation(value = "Downloading finished tasks count",
		notes = "Retrieves a count of finished activities for user with state")
	@ApiResponses({
		@ApiResponse(
			code = 200,
			message = "Ok"),
		@ApiResponse(
			code = 403,
			message = "Forbidden")
	})
	public Long countOpenActivitiesAssignedToUserForState(
		@ApiParam(value = "State of the tasks",
			required = true)
		@PathVariable String state,
		@ApiParam(value = "List of id definitions of processes to which open tasks can belong or empty",
			required = true)
		@RequestParam(required = false, defaultValue = "")
		List<String> processDefinitionIds) {

		// Resolves the state in the same way as the list endpoint, but the count endpoints write
		// no audit record.
		OpenUserActivityState activityState = Arrays
			.stream(OpenUserActivityState.values())
			.filter(stateEnum -> stateEnum.getPath().equalsIgnoreCase(state)
				
			)
			.findFirst()
			.orElseThrow(IllegalArgumentException::new);

		// Each counter takes only the user name and the process definition ids; paging and sorting
		// don't apply to a count.
		final ActivitiesCounter counter;
		switch (activityState) {
			case OPEN:
				counter = activityService::countOpenActivitiesAssignedToUser;
				break;
			case NEW:
				counter = activityService::countNewActivitiesAssignedToUser;
				break;
			case RUNNING:
				counter = activityService::countRunningActivitiesAssignedToUser;
				break;
			case WAITING_TO_START:
				counter = activityService::countWaitingToStartActivitiesAssignedToUser;
				break;
			case IN_SUBSTITUTION:
				counter = activityService::countActivitiesInSubstitutionAssignedToUser;
				break;
			case EXCEEDED_DEADLINE:
				counter = activityService::countOpenActivitiesWithExceededDeadlineAssignedToUser;
				break;
			default:
				throw new IllegalArgumentException("Unsupported enum value " + activityState);
		}
		String userName = SessionUtils.getLoggedUserName();

		try {
			// An empty processDefinitionIds list is passed through unchanged, because the request
			// parameter defaults to an empty list.
			return counter.countActivities(userName, processDefinitionIds);
		} catch (Exception e) {
			throw e;
		}
	}

	@GetMapping("my/finished/{state}")
	@ResponseBody
	@ApiOperation(value = "Downloading finished tasks",
		notes = "Retrieves a list of finished activities for user with state")
	@ApiResponses({
		@ApiResponse(
			code = 200,
			message = "Ok"),
		@ApiResponse(
			code = 403,
			message = "Forbidden")
	})
	public CountedResult<UserActivityDto> getFinishedActivitiesForUserAndState(
		HttpServletRequest request,
		@ApiParam(value = "State of the tasks",
			required = true)
		@PathVariable String state,
		@ApiParam(value = "List of id definitions of processes to which open tasks can belong or empty",
			required = true)
		@RequestParam(required = false, defaultValue = "")
		List<String> processDefinitionIds,
		@ApiParam(value = "Result number from which results are to be returned",
			required = true)
		@RequestParam(required = false)
		Integer start,
		@ApiParam(value = "Number of returned results",
			required = true)
		@RequestParam(required = false)
		Integer limit,
		@ApiParam(value = "Sort by",
			required = false,
			defaultValue = "activityDate")
		@RequestParam(required = false, defaultValue = "activityDate")
		String sortBy,
		@ApiParam(value = "Sort direction",
			required = false,
			defaultValue = "DESC")
		@RequestParam(required = false, defaultValue = "DESC")
		SortDirection sortDirection) {

		// Matches against FinishedUserActivityState. Its paths form a separate set from the open
		// states, so "my/open/x" and "my/finished/x" resolve through different enums.
		FinishedUserActivityState finishedActivityState = Arrays
			.stream(FinishedUserActivityState.values())
			.filter(stateEnum -> stateEnum.getPath().equalsIgnoreCase(state))
			.findFirst()
			.orElseThrow(IllegalArgumentException::new);
		AuditBuilder auditBuilder = AuditBuilder
			.getInstance()
			.type(AuditTypes.AUDIT_OPEN_USER_FINISHED_ACTIVITIES)
			.params(
				getFinishedActivitiesAuditParams(finishedActivityState, processDefinitionIds, sortBy, sortDirection));
		// The finished providers use the same ActivitiesProvider interface, but their results are
		// typed as FinishedUserActivity below.
		final ActivitiesProvider provider;
		switch (finishedActivityState) {
			case FINISHED:
				provider = activityService::getAllFinishedActivitiesForUser;
				break;
			case FAILED:
				provider = activityService::getFailedFinishedActivitiesForUser;
				break;
			case SUCCESSFUL:
				provider = activityService::getSuccessfulFinishedActivitiesForUser;
				break;
			case PROCESSING:
				provider = activityService::getProcessingFinishedActivitiesForUser;
				break;
			default:
				auditBuilder.buildFailure(request);
				throw new IllegalArgumentException("Unsupported enum value " + finishedActivityState);
		}
		String userName = SessionUtils.getLoggedUserName();
		CountedResult<FinishedUserActivity> activities;
		List<UserActivityDto> result;
		try {
			activities = provider.getActivities(
				userName,
				processDefinitionIds,
				start,
				limit,
				sortBy,
				sortDirection);
			Locale locale = LocaleContextHolder.getLocale();
			result = ThreadPoolExecutor.mapConcurrently(
				activities.getData(),
				userActivity -> userActivityMapper.toUserActivityDto(userActivity, locale)
			);
		} catch (Exception e) {
			// Unlike the open-list endpoint there is no gadget flag here, so every failure is
			// audited before the exception is rethrown.
			auditBuilder.buildFailure(request);
			throw e;
		}

		// Same rule as the open list: a limit of 1000 or more skips the success audit.
		boolean isCacheRequest = limit != null && limit >= 1000;
		if (!isCacheRequest){
			auditBuilder.buildSuccess(request);
		}
		CountedResult<UserActivityDto> results = new CountedResult<>(activities.getTotal(), result);
		// Uses mapFinishedActivities, so pages the sequential cache loads later are mapped as
		// finished activities, matching the false open flag passed below.
		final SequentialActivityProvider sequentialActivityProvider = (start1, limit1) -> sequentialActivityUserActivitiesMapper.mapFinishedActivities(Exceptions.sneakyThrows(() -> provider.getActivities(
			userName,
			processDefinitionIds,
			start1,
			limit1,
			sortBy,
			sortDirection).getData()));
		// false marks every cached entry from this page as not open.
		cacheSequentialActivities(results, start, limit, request.getSession(false).getId(), sequentialActivityProvider, false);
		return results;
	}

	@GetMapping("my/finished/{state}/count")
	@ResponseBody
	@ApiOperation(value = "Downloading finished tasks count",
		notes = "Retrieves a count of finished activities for user with state")
	@ApiResponses({
		@ApiResponse(
			code = 200,
			message = "Ok"),
		@ApiResponse(
			code = 403,
			message = "Forbidden")
	})
	public Long countFinishedActivitiesForUserAndState(
		@ApiParam(value = "State of the tasks",
			required = true)
		@PathVariable String state,
		@ApiParam(value = "List of id definitions of processes to which open tasks can belong or empty",
			required = true)
		@RequestParam(required = false, defaultValue = "")
		List<String> processDefinitionIds) {

		FinishedUserActivityState finishedActivityState = Arrays
			.stream(FinishedUserActivityState.values())
			.filter(stateEnum -> stateEnum.getPath().equalsIgnoreCase(state)
				
			)
			.findFirst()
			.orElseThrow(IllegalArgumentException::new);

		final ActivitiesCounter counter;
		switch (finishedActivityState) {
			case FINISHED:
				counter = activityService::countAllFinishedActivitiesForUser;
				break;
			case FAILED:
				counter = activityService::countFailedFinishedActivitiesForUser;
				break;
			case SUCCESSFUL:
				counter = activityService::countSuccessfulFinishedActivitiesForUser;
				break;
			case PROCESSING:
				counter = activityService::countProcessingFinishedActivitiesForUser;
				break;
			default:
				throw new IllegalArgumentException("Unsupported enum value " + finishedActivityState);
		}
		String userName = SessionUtils.getLoggedUserName();

		try {
			return counter.countActivities(userName, processDefinitionIds);
		} catch (Exception e) {
			throw e;
		}
	}

	@GetMapping("my/open/{state}/processTypes")
	@ResponseBody
	@ApiOperation(value = "Downloading process types for finished activities",
		notes = "Retrieves a list of process types for finished activities")
	@ApiResponses({
		@ApiResponse(
			code = 200,
			message = "Ok"),
		@ApiResponse(
			code = 403,
			message = "Forbidden")
	})
	public List<ProcessTypeDto> getProcessTypesForActivities(
		HttpServletRequest request,
		@ApiParam(value = "State of the tasks",
			required = true)
		@PathVariable String state) {
		// The open-state lookup is repeated here, so an unknown state still becomes a 400 before
		// any database work starts.
		OpenUserActivityState activityState = Arrays
			.stream(OpenUserActivityState.values())
			.filter(stateEnum -> stateEnum.getPath().equalsIgnoreCase(state)
				
			)
			.findFirst()
			.orElseThrow(IllegalArgumentException::new);

		// These providers return process definition ids that have activities in the chosen state
		// for the user, not the activities themselves.
		final ActivitiesProcessDefIdsProvider provider;
		switch (activityState) {
			case OPEN:
				provider = activityService::getProcessDefIdsForOpenActivitiesAssignedToUser;
				break;
			case NEW:
				provider = activityService::getProcessDefIdsForNewActivitiesAssignedToUser;
				break;
			case RUNNING:
				provider = activityService::getProcessDefIdsForRunningActivitiesAssignedToUser;
				break;
			case WAITING_TO_START:
				provider = activityService::getProcessDefIdsForWaitingToStartActivitiesAssignedToUser;
				break;
			case IN_SUBSTITUTION:
				provider = activityService::getProcessDefIdsForActivitiesInSubstitutionAssignedToUser;
				break;
			case EXCEEDED_DEADLINE:
				provider = activityService::getProcessDefIdsForActivitiesWithExceededDeadlineAssignedToUser;
				break;
			default:
				throw new IllegalArgumentException("Unsupported enum value " + activityState);
		}
		String userName = SessionUtils.getLoggedUserName();
		// The id lookup, the process type query and the mapping all run inside one Hibernate
		// transaction, so lazy fields read from the process types during mapping are loaded in
		// that session.
		return transactionWrapper.doInHibernateTransaction(session -> {
			List<String> processDefIds = provider.getProcessDefIds(userName);
			// The translator is built from the request, so translated names and descriptions
			// follow the caller's request.
			I18Nxpdl xpdlTranslator = new I18Nxpdl(request);
			return processService
				.getProcessTypesForProcessDefIds(processDefIds)
				.stream()
				.map(processType -> {
					// The name key and the description key come from the same package and process
					// definition id; only getKey and getKeyDesc differ.
					String translatedName = xpdlTranslator.getString(
						XpdlKey
							.forPackage(processType.getPackageId())
							.forProcess(processType.getProcessDefId())
							.getKey());
					String translatedDescription = xpdlTranslator.getString(
						XpdlKey
							.forPackage(processType.getPackageId())
							.forProcess(processType.getProcessDefId())
							.getKeyDesc());
					// Both the raw and the translated name and description are kept in the DTO;
					// abbreviation and color come straight from the process type.
					return ProcessTypeDto
						.builder()
						.name(processType.getName())
						.translatedName(translatedName)
						.description(processType.getDescription())
						.translatedDescription(translatedDescription)
						.packageId(processType.getPackageId())
						.processDefId(processType.getProcessDefId())
						.abbreviation(processType.getTranslatedAbbreviation())
						.color(processType.getIconColor())
						.build();
				})
				.sorted((proc1, proc2)
					-> proc1.getTranslatedName().compareToIgnoreCase(proc2.getTranslatedName()))
				.collect(Collectors.toList());
		});
	}

	@GetMapping("my/finished/{state}/processTypes")
	@ResponseBody
	@ApiOperation(value = "Downloading process types for finished activities",
		notes = "Retrieves a list of process types for finished activities")
	@ApiResponses({
		@ApiResponse(
			code = 200,
			message = "Ok"),
		@ApiResponse(
			code = 403,
			message = "Forbidden")
	})
	public List<ProcessTypeDto> getProcessTypesForFinishedActivities(
		HttpServletRequest request,
		@ApiParam(value = "State of the tasks",
			required = true)
		@PathVariable String state) {
		FinishedUserActivityState finishedActivityState = Arrays
			.stream(FinishedUserActivityState.values())
			.filter(stateEnum -> stateEnum.getPath().equalsIgnoreCase(state)
				
			)
			.findFirst()
			.orElseThrow(IllegalArgumentException::new);

		// FinishedActivitiesProcessDefIdsProvider has the same shape as the open-state interface;
		// it is typed separately for the finished case.
		final FinishedActivitiesProcessDefIdsProvider provider;
		switch (finishedActivityState) {
			case FINISHED:
				provider = activityService::getProcessDefIdsForAllFinishedActivities;
				break;
			case FAILED:
				provider = activityService::getProcessDefIdsForFailedFinishedActivities;
				break;
			case SUCCESSFUL:
				provider = activityService::getProcessDefIdsForSuccessfulFinishedActivities;
				break;
			case PROCESSING:
				provider = activityService::getProcessDefIdsForProcessingFinishedActivities;
				break;
			default:
				throw new IllegalArgumentException("Unsupported enum value " + finishedActivityState);
		}
		String userName = SessionUtils.getLoggedUserName();
		// Same transactional lookup, translation and sorting as the open-state endpoint; only the
		// provider differs.
		return transactionWrapper.doInHibernateTransaction(session -> {

			List<String> processDefIds = provider.getProcessDefIds(userName);
			I18Nxpdl xpdlTranslator = new I18Nxpdl(request);

			return processService
				.getProcessTypesForProcessDefIds(processDefIds)
				.stream()
				.map(processType -> {
					String translatedName = xpdlTranslator.getString(
						XpdlKey
							.forPackage(processType.getPackageId())
							.forProcess(processType.getProcessDefId())
							.getKey());
					String translatedDescription = xpdlTranslator.getString(
						XpdlKey
							.forPackage(processType.getPackageId())
							.forProcess(processType.getProcessDefId())
							.getKeyDesc());
					return ProcessTypeDto
						.builder()
						.name(processType.getName())
						.translatedName(translatedName)
						.description(processType.getDescription())
						.translatedDescription(translatedDescription)
						.packageId(processType.getPackageId())
						.processDefId(processType.getProcessDefId())
						.abbreviation(processType.getTranslatedAbbreviation())
						.color(processType.getIconColor())
						.build();
				})
				.sorted((proc1, proc2)
					-> proc1.getTranslatedName().compareToIgnoreCase(proc2.getTranslatedName()))
				.collect(Collectors.toList());
		});
	}

	/**
	 * First step of an export: the client posts the rows it already holds to the same path the GET
	 * export uses, and gets back a URI for that GET with the id of the stored rows attached.
	 */
	@ApiOperation(value = "",
		hidden = true)
	@PostMapping(value = {"my/open/{state}/export/{extension}",
		"my/finished/{state}/export/{extension}"})
	@ResponseBody
	public URI exportOpenActivities(
		HttpServletRequest request,
		@RequestBody
		List<UserActivityDto> activities,
		@PathVariable
		String state,
		@PathVariable
		String extension
		) {

		// The stored list lives in exportCache until the GET with that id reads it.
		return getRedirectUri(request, activities);
	}

	@GetMapping("my/open/{state}/export/{extension}")
	@ResponseBody
	@ApiOperation(value = "Exporting list of finished tasks",
		notes = "Exports a list of finished activities for user with state")
	@ApiResponses({
		@ApiResponse(
			code = 200,
			message = "Ok"),
		@ApiResponse(
			code = 403,
			message = "Forbidden")
	})
	public void exportOpenActivitiesAssignedToUser(
		HttpServletResponse response,
		@ApiParam(value = "State of the tasks",
			required = true)
		@PathVariable String state,
		@ApiParam(value = "Extension",
			required = true)
		@PathVariable String extension,
		@ApiParam(value = "List of id definitions of processes to which open tasks can belong or empty",
			required = true)
		@RequestParam(required = false, defaultValue = "")
		List<String> processDefinitionIds,
		@ApiParam(value = "Sort by",
			required = false,
			defaultValue = "activityDate")
		@RequestParam(required = false, defaultValue = "activityDate")
		String sortBy,
		@ApiParam(value = "Sort direction",
			required = false,
			defaultValue = "DESC")
		@RequestParam(required = false, defaultValue = "DESC")
		SortDirection sortDirection,
		@ApiParam(value = "UUID identificator for cached activities",
			required = false)
		@RequestParam(required = false)
		UUID id) throws IOException {

		// The state is resolved even when an id is given, so an unknown state fails with a 400
		// before the cache entry is touched.
		OpenUserActivityState activityState = Arrays
			.stream(OpenUserActivityState.values())
			.filter(stateEnum -> stateEnum.getPath().equalsIgnoreCase(state)
				
			)
			.findFirst()
			.orElseThrow(IllegalArgumentException::new);
		final ActivitiesProvider provider;
		switch (activityState) {
			case OPEN:
				provider = activityService::getOpenActivitiesAssignedToUser;
				break;
			case NEW:
				provider = activityService::getNewActivitiesAssignedToUser;
				break;
			case RUNNING:
				provider = activityService::getRunningActivitiesAssignedToUser;
				break;
			case WAITING_TO_START:
				provider = activityService::getWaitingToStartActivitiesAssignedToUser;
				break;
			case IN_SUBSTITUTION:
				provider = activityService::getActivitiesInSubstitutionAssignedToUser;
				break;
			case EXCEEDED_DEADLINE:
				provider = activityService::getOpenActivitiesWithExceededDeadlineAssignedToUser;
				break;
			default:
				throw new IllegalArgumentException("Unsupported enum value " + activityState);
		}
		List<UserActivityDto> activities;

		// With no id, the export runs the query again for the user, passing null start and limit
		// instead of a page window. With an id, it uses the rows stored by the POST, and the sort
		// and filter parameters are not applied to them.
		if (id == null) {
			String userName = SessionUtils.getLoggedUserName();
			Locale locale = LocaleContextHolder.getLocale();
			CountedResult<UserActivity> countedResult = provider.getActivities(
				userName,
				processDefinitionIds,
				null,
				null,
				sortBy,
				sortDirection);
			activities = ThreadPoolExecutor.mapConcurrently(
				countedResult.getData(),
				userActivity -> userActivityMapper.toUserActivityDto(userActivity, locale)
			);
		} else {
			// Reading by id also removes the entry, so each id can be exported only once.
			activities = getCachedActivities(id);
		}

		// Each column gets the full activity list and an extractor; the header text comes from
		// messageHelper, so header labels follow the message bundle rather than these keys.
		List<ExportColumn> columns = Arrays.asList(
			ExportColumnBuilder
				.create()
				.name(messageHelper.getMessage("Nazwa_procesu"))
				.data(activities)
				.by(UserActivityDto::getProcessName)
				.build(),
			ExportColumnBuilder
				.create()
				.name(messageHelper.getMessage("Opis_procesu"))
				.data(activities)
				.by(UserActivityDto::getProcessDescription)
				.build(),
			ExportColumnBuilder
				.create()
				.name(messageHelper.getMessage("Zadanie"))
				.data(activities)
				.by(UserActivityDto::getActivityName)
				.build(),
			ExportColumnBuilder
				.create()
				.name(messageHelper.getMessage("Pola_procesu"))
				.data(activities)
				.by(activity -> userActivityMapper.formatProcessFields(activity.getProcessFields(), extension))
				.build(),
			ExportColumnBuilder
				.create()
				.name(messageHelper.getMessage("Data_przyjscia"))
				.data(activities)
				.by(activity -> {
					// The lock guards the shared SimpleDateFormat in case the export service calls
					// extractors from more than one thread.
					synchronized (dateFormat) {
						return dateFormat.format(activity.getActivityDate());
					}
				})
				.build(),
			ExportColumnBuilder
				.create()
				.name(messageHelper.getMessage("Wykonawca"))
				.data(activities)
				.by(activity -> userActivityMapper.formatAssignees(activity.getAssignees()))
				.build()
		);
		ExportModel model = ExportModel
			.builder()
			.title(messageHelper.getMessage("Twoje_zadania"))
			.columns(columns)
			.build();

		// valueOf on the upper-cased extension throws IllegalArgumentException for an unknown
		// value; since this runs before any header is set, the handler can still send a 400
		// response.
		ExportExtension extensionEnum = ExportExtension.valueOf(extension.toUpperCase());
		response.setContentType("application/octet-stream");
		// The download name is always "export." followed by the enum's file extension.
		response.setHeader("Content-Disposition", String.format(
			"attachment; filename=\"export.%s\"",
			extensionEnum.getExtension()));
		// The file is written straight to the servlet output stream, so the method returns void
		// and Spring writes no body of its own.
		exportService.export(model, extensionEnum, response.getOutputStream());
	}

	@GetMapping("my/finished/{state}/export/{extension}")
	@ResponseBody
	@ApiOperation(value = "Exporting list of finished tasks",
		notes = "Exports a list of finished activities for user with state")
	@ApiResponses({
		@ApiResponse(
			code = 200,
			message = "Ok"),
		@ApiResponse(
			code = 403,
			message = "Forbidden")
	})
	public void exportFinishedActivitiesAssignedToUser(
		HttpServletResponse response,
		@ApiParam(value = "State of the tasks",
			required = true)
		@PathVariable String state,
		@ApiParam(value = "Extension",
			required = true)
		@PathVariable String extension,
		@ApiParam(value = "List of id definitions of processes to which open tasks can belong or empty",
			required = true)
		@RequestParam(required = false, defaultValue = "")
		List<String> processDefinitionIds,
		@ApiParam(value = "Sort by",
			required = false,
			defaultValue = "activityDate")
		@RequestParam(required = false, defaultValue = "activityDate")
		String sortBy,
		@ApiParam(value = "Sort direction",
			required = false,
			defaultValue = "DESC")
		@RequestParam(required = false, defaultValue = "DESC")
		SortDirection sortDirection,
		@ApiParam(value = "UUID identificator for cached activities",
			required = false)
		@RequestParam(required = false)
		UUID id) throws IOException {

		FinishedUserActivityState finishedActivityState = Arrays
			.stream(FinishedUserActivityState.values())
			.filter(stateEnum -> stateEnum.getPath().equalsIgnoreCase(state)
				
			)
			.findFirst()
			.orElseThrow(IllegalArgumentException::new);

		// The finished export uses the same provider set as the finished list endpoint.
		final ActivitiesProvider provider;
		switch (finishedActivityState) {
			case FINISHED:
				provider = activityService::getAllFinishedActivitiesForUser;
				break;
			case FAILED:
				provider = activityService::getFailedFinishedActivitiesForUser;
				break;
			case SUCCESSFUL:
				provider = activityService::getSuccessfulFinishedActivitiesForUser;
				break;
			case PROCESSING:
				provider = activityService::getProcessingFinishedActivitiesForUser;
				break;
			default:
				throw new IllegalArgumentException("Unsupported enum value " + finishedActivityState);
		}

		List<UserActivityDto> activities;
		// Same choice as the open export: reload without paging when there is no id, otherwise
		// take and remove the rows stored by the POST.
		if (id == null) {
			String userName = SessionUtils.getLoggedUserName();
			Locale locale = LocaleContextHolder.getLocale();
			CountedResult<FinishedUserActivity> countedResult = provider.getActivities(
				userName,
				processDefinitionIds,
				null,
				null,
				sortBy,
				sortDirection);
			activities = ThreadPoolExecutor.mapConcurrently(
				countedResult.getData(),
				userActivity -> userActivityMapper.toUserActivityDto(userActivity, locale)
			);
		} else {
			activities = getCachedActivities(id);
		}

		// Compared with the open export, this column set adds a status column, names the date
		// column differently and leaves out the assignees column.
		List<ExportColumn> columns = Arrays.asList(
			ExportColumnBuilder
				.create()
				.name(messageHelper.getMessage("Nazwa_procesu"))
				.data(activities)
				.by(UserActivityDto::getProcessName)
				.build(),
			ExportColumnBuilder
				.create()
				.name(messageHelper.getMessage("Opis_procesu"))
				.data(activities)
				.by(UserActivityDto::getProcessDescription)
				.build(),
			ExportColumnBuilder
				.create()
				.name(messageHelper.getMessage("Zadanie"))
				.data(activities)
				.by(UserActivityDto::getActivityName)
				.build(),
			ExportColumnBuilder
				.create()
				.name(messageHelper.getMessage("Status_zadania"))
				.data(activities)
				.by(activity -> messageHelper.getMessage("UserActivityStatus_" + activity.getStatus().name()))
				.build(),
			ExportColumnBuilder
				.create()
				.name(messageHelper.getMessage("Pola_procesu"))
				.data(activities)
				.by(activity -> userActivityMapper.formatProcessFields(activity.getProcessFields(), extension))
				.build(),
			ExportColumnBuilder
				.create()
				.name(messageHelper.getMessage("Data"))
				.data(activities)
				.by(activity -> {
					synchronized (dateFormat) {
						return dateFormat.format(activity.getActivityDate());
					}
				})
				.build()
		);

		ExportModel model = ExportModel
			.builder()
			.title(messageHelper.getMessage("Twoje_zadania"))
			.columns(columns)
			.build();

		// Same extension check and headers as the open export; an unknown extension becomes a 400
		// before anything is written.
		ExportExtension extensionEnum = ExportExtension.valueOf(extension.toUpperCase());
		response.setContentType("application/octet-stream");
		response.setHeader("Content-Disposition", String.format(
			"attachment; filename=\"export.%s\"",
			extensionEnum.getExtension()));
		exportService.export
		(model, extensionEnum, response.getOutputStream());
	}

	/**
	 * Replaces the session's sequential cache with the list the client sends, in client order,
	 * instead of a server query.
	 */
	@ApiOperation(value = "",
		hidden = true)
	@ResponseBody
	@PutMapping("next/update")
	public RestResult updatePlusNextCache(
		HttpServletRequest request,
		@RequestBody
		List<ActivityMetaDto> activities) {
		try {
			// Uses the same session-id key as cacheSequentialActivities, so this call and the list
			// endpoints overwrite each other's entry.
			final SequentialCacheKeyUserActivities sequentialCacheKeyId = new SequentialCacheKeyUserActivities(request.getSession(false).getId());
			// Any old entry is dropped first, so an empty list leaves the session with no
			// sequential cache at all.
			if (sequentialActivityCache.isCached(sequentialCacheKeyId, SequentialCacheSourceType.USER_ACTIVITIES)) {
				sequentialActivityCache.invalidate(sequentialCacheKeyId, SequentialCacheSourceType.USER_ACTIVITIES);
			}

			if (!activities.isEmpty()) {
				// No provider is given and the window is 0 to list size, so the cache has only
				// these rows and nothing to load more pages from. Each row's open flag comes from
				// its own state string, not from one flag for the whole list.
				sequentialActivityCache.cacheResults(
					sequentialCacheKeyId,
					SequentialCacheSourceType.USER_ACTIVITIES,
					null,
					0,
					activities.size(),
					sequentialActivityUserActivitiesMapper.map(
						activities
							.stream()
							.map(activity -> new UserActivitySequentialMeta(
							activity.getProcessId(),
							activity.getActivityId(),
							isActivityOpen(activity.getActivityState()))
						)
						.collect(Collectors.toList())));
			}

			// Every failure, including an unknown state string rejected by isActivityOpen, is
			// caught below. The caller then gets a false RestResult with a normal status, not the
			// 400 from the exception handler.
			return new RestResult(true);
		} catch (Exception e) {
			log.error("Wystapił błąd podczas wczytawania danych dla wtyczki PlusNext", e);
			return new RestResult(false);
		}
	}

	/**
	 * Stores the rows under a new UUID and points the client back at the current request path with
	 * that id as a query parameter. For example, a request path ending in /export/{extension}
	 * becomes the same path followed by ?id= and the UUID; '&' is used only when the parsed URI
	 * already has a query.
	 */
	private URI getRedirectUri(HttpServletRequest request, List<UserActivityDto> activities) {
		final UUID id = this.exportCache.putDto(activities);
		URI redirectUri = URI.create(request.getRequestURI());
		if (redirectUri.getQuery() != null) {
			redirectUri = URI.create(request.getRequestURI() + String.format("&id=%s", id));
		} else {
			redirectUri = URI.create(request.getRequestURI() + String.format("?id=%s", id));
		}
		return redirectUri;
	}

	/**
	 * The entry is single-use: a missing or already-read id makes the no-argument orElseThrow
	 * throw NoSuchElementException, and a successful read invalidates it at once.
	 */
	private List<UserActivityDto> getCachedActivities(UUID id) {
		List<UserActivityDto> activitiesToExport = this.exportCache
			.<UserActivityDto>getDtoList(id, UserActivityDto.class)
			.orElseThrow();
		this.exportCache.invalidate(id);
		return activitiesToExport;
	}

	/**
	 * Only OPEN_NOT_STARTED and OPEN_RUNNING count as open. A string that is not a
	 * UserActivityStatus name makes valueOf throw IllegalArgumentException, and null makes it
	 * throw NullPointerException.
	 */
	private boolean isActivityOpen(String status) {
		UserActivityStatus userActivityStatus = UserActivityStatus.valueOf(status);

		return userActivityStatus == UserActivityStatus.OPEN_NOT_STARTED || userActivityStatus == UserActivityStatus.OPEN_RUNNING;
	}

	/**
	 * Always clears the session's previous entry, then caches only when the total is above 1000.
	 * For example, a total of 1500 stores this page's ids plus the provider for loading other
	 * windows, while a total of 800 just leaves the session with no entry.
	 */
	private void cacheSequentialActivities(CountedResult<UserActivityDto> results, Integer start, Integer limit, String sessionId, SequentialActivityProvider provider, boolean isOpen) {
		final SequentialCacheKeyUserActivities sequentialCacheKeyId = new SequentialCacheKeyUserActivities(sessionId);
		if (sequentialActivityCache.isCached(sequentialCacheKeyId, SequentialCacheSourceType.USER_ACTIVITIES)) {
			sequentialActivityCache.invalidate(sequentialCacheKeyId, SequentialCacheSourceType.USER_ACTIVITIES);
		}

		// The test uses the total over all pages, not the page size, so a small page from a large
		// result still fills the cache.
		if(results.getTotal() > 1000){
			sequentialActivityCache.cacheResults(
				sequentialCacheKeyId,
				SequentialCacheSourceType.USER_ACTIVITIES,
				provider,
				start,
				limit,
				sequentialActivityUserActivitiesMapper.map(
					results
						.getData()
						.stream()
						.map(activity -> new UserActivitySequentialMeta(
							activity.getProcessId(),
							activity.getActivityId(),
							isOpen)
						)
						.collect(Collectors.toList())));
		}
	}

	/**
	 * ImmutableMap.of rejects null keys and values with a NullPointerException. The callers pass
	 * values with request defaults (an empty list, "activityDate", DESC) and an already resolved
	 * state, so these are not expected to be null.
	 */
	private ImmutableMap<String, Object> getOpenActivitiesAuditParams(
		OpenUserActivityState activityState,
		List<String> processDefinitionIds,
		String sortBy, SortDirection sortDirection) {
		return ImmutableMap.of(
			"state", activityState.name(),
			"processDefinitionIds", processDefinitionIds,
			"sortBy", sortBy,
			"sortDirection", sortDirection
		);
	}

	/**
	 * Builds the same four keys as the open variant, storing the finished state's enum name under
	 * "state".
	 */
	private Map<String, Object> getFinishedActivitiesAuditParams(
		FinishedUserActivityState finishedActivityState,
		List<String> processDefinitionIds,
		String sortBy, SortDirection sortDirection) {
		return ImmutableMap.of(
			"state", finishedActivityState.name(),
			"processDefinitionIds", processDefinitionIds,
			"sortBy", sortBy,
			"sortDirection", sortDirection
		);
	}
	
	/**
	 * Declared in the controller, so it handles only IllegalArgumentExceptions thrown by this
	 * class's endpoints. It logs at info level and returns 400 with the exception message, which
	 * is null when the state lookup fails with the no-argument constructor.
	 */
	@ExceptionHandler(IllegalArgumentException.class)
	@ResponseStatus(HttpStatus.BAD_REQUEST)
	@ResponseBody
	public RestResult handleIllegalArgumentException(Exception e) {
		log.info(e.getMessage());
		return new RestResult(false, e.getMessage());
	}

	/**
	 * Functional interface for the open-state lookups of process definition ids by user name; the
	 * processTypes endpoint binds ActivityService method references to it.
	 */
	@FunctionalInterface
	interface ActivitiesProcessDefIdsProvider {

		List<String> getProcessDefIds(String userName);
	}

	/**
	 * Same single-method shape as the open-state interface, used only by the finished-state
	 * processTypes endpoint.
	 */
	@FunctionalInterface
	interface FinishedActivitiesProcessDefIdsProvider {

		List<String> getProcessDefIds(String userName);
	}
}
