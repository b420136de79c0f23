/*
 * Opens a workflow activity for the mobile form view inside a Shark transaction. execute builds a
 * context from the session and request, then runs proceed within the transaction. proceed accepts
 * or verifies the user's assignment and gathers process, activity and package details. execute
 * then fills request attributes for the view and forwards to "task". Known ownership or lock
 * failures become a user message and a "notask" forward; other failures empty Shark caches, record
 * a failed audit and propagate. A static map shared by all requests reserves each activity id for
 * the user accepting it, and the entry is cleared when the transaction body ends.
 */
package com.talrarex.struts.action;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.database.DBManagement;
import com.talrarex.database.workflow.activities.ActivityStatus;
import com.talrarex.database.workflow.activities.ActivityStatusManagerExtended;
import com.talrarex.struts.action.util.MessageType;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.administration.configuration.SystemParameter;
import com.valdador.pwfl.administration.configuration.SystemParameterFinder;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.form.service.SystemContextService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.i18n.xpdl.PackageTranslationHelper;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.ShaKey;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.dto.activity.DelegatedActivityDto;
import com.valdador.pwfl.web.dto.activity.DelegatedActivityDtoConverter;
import com.valdador.pwfl.web.dto.administration.SystemParameterDto;
import com.valdador.pwfl.web.support.UserAgentUtils;
import com.valdador.pwfl.web.util.SessionUtils;
import com.valdador.pwfl.workflow.activity.DelegatedActivity;
import com.valdador.pwfl.workflow.form.FormBuilderService;
import com.valdador.pwfl.workflow.form.action.ActionUIFragment;
import com.valdador.pwfl.workflow.process.internal.InternalProcessService;
import com.valdador.pwfl.workflow.process.internal.exception.ActivitySuspended;
import com.valdador.pwfl.workflow.process.internal.exception.AlreadyAccepted;
import com.valdador.pwfl.workflow.process.internal.exception.AlreadyAcceptedOrAcceptingByAnotherUser;
import com.valdador.pwfl.workflow.process.internal.exception.AlreadyAcceptingByAnotherUser;
import com.valdador.pwfl.workflow.process.internal.exception.ProcessLockTimeoutException;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfResource;
import org.enhydra.shark.api.client.wfservice.AdminMisc;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.springframework.context.i18n.LocaleContextHolder;

@Slf4j
public class ProcessActivityMobileAction extends Action {
	
	/**
	 * Shared static Jackson mapper used only for serialization; Jackson mappers can be shared
	 * between threads once configured.
	 */
	private static ObjectMapper mapper= new ObjectMapper();
	
	//lista przechowująca zablokowane wykonywane taski przez danego użytkownika
	private static final ConcurrentHashMap<String, String> lockedActivities = new ConcurrentHashMap<String, String>();

	/**
	 * These collaborators are fetched from the Spring context once, when this class is
	 * initialized, so that context must be ready before the action class is first loaded.
	 */
	private static ShaKey processKeyGenerator = SpringContext.getBean(ShaKey.class);
	private static FormBuilderService formBuilderService = SpringContext.getBean(FormBuilderService.class);
	private static SystemParameterFinder systemParameterFinder = SpringContext.getBean(SystemParameterFinder.class);
	private static TransactionWrapper transactionWrapper = SpringContext.getBean(TransactionWrapper.class);
	private static InternalProcessService internalProcessService = SpringContext.getBean(InternalProcessService.class);
	private static SystemContextService systemContextService = SpringContext.getBean(SystemContextService.class);
	private static DelegatedActivityDtoConverter delegatedActivityDtoConverter = SpringContext.getBean(DelegatedActivityDtoConverter.class);

	/**
	 * Returns the mapping's "notask" forward when proceed hits a handled ownership or lock error,
	 * and "task" with all view attributes set otherwise; unhandled errors are rethrown after the
	 * failure audit is stored on the request.
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		ActionForward af;
		HttpSession session = SessionUtils.getCurrentSession();

		ProcessActivityContext context = buildContext(request, session);

		// The audit is prepared up front with the process key, activity id and user agent details,
		// and is built as success or failure only once the outcome is known.
		Map<String, Object> auditParams = new HashMap<>();
		auditParams.put("processKey", context.getProcessId());
		auditParams.put("activityId", context.getActivityId());
		auditParams.putAll(UserAgentUtils.resolveUserAgentAuditParams(request));
		AuditBuilder audit = AuditBuilder.getInstance().type(AuditTypes.AUDIT_OPEN_ACTIVITY).params(auditParams);
		
		ProcessActivityResult result;
		try {

			// Whatever the lambda returns becomes result: proceed's data on success, or a result
			// holding only the notask forward after a handled exception.
			result = transactionWrapper.doInSharkTransaction((SharkTransaction sharkConnection) -> {
				Locale locale = context.getLocale();
				String username = context.getUsername();

				// Each specific catch below only sets a localized message on the request and falls
				// through to the notask result, so those exceptions never reach the outer catch or
				// the audit failure path.
				try {
					return proceed(context, sharkConnection);
				}catch(AlreadyAccepted e){
					log.error("Zadanie jest już wykonane", e);
					setMessage(request, locale, username, "nie_moze_wykonac_tego_zadania_gdyz_zostalo_ono_juz_wykonane_lub_jest_aktualnie_wykonywane_przez_innego_uzytkownika");
				}catch(ActivitySuspended e){
					log.error("Zadanie jest zawieszone", e);
					setMessage(request, locale, context.getUsername(), "nie_moze_wykonac_tego_zadania_gdyz_zadanie_jest_zawieszone");
				}catch(AlreadyAcceptedOrAcceptingByAnotherUser e){
					log.error("Zadanie zostało wykonane lub jest wykonywane przez innego użytkownika", e);
					setMessage(request, locale, username, "nie_moze_wykonac_tego_zadania_gdyz_zostalo_ono_juz_wykonane_lub_jest_aktualnie_wykonywane_przez_innego_uzytkownika");
				}catch(AlreadyAcceptingByAnotherUser e){
					log.error("Zadanie jest wykonywane przez innego użytkownika", e);
					setMessage(request, locale, username, "nie_moze_wykonac_tego_zadania_gdyz_wykonywane_jest_ono_przez_innego_uzytkownika");
				}catch(ProcessLockTimeoutException e){
					log.error("Zadanie jest obecnie wykorzystywane przez inną operację w systemie", e);
					// Unlike the other handled cases, this message has no user prefix and is
					// flagged as a warning.
					request.setAttribute("message", MessageHelper.getMessage("Zadanie_jest_obecnie_wykorzystywane_przez_inna_operacje_w_systemie_Sprobuj_ponownie_pozniej", locale));
					request.setAttribute("messageType", MessageType.WARNING);
				}catch(Exception e){
					// Anything unexpected clears the Shark engine caches for this transaction and
					// is rethrown, so the wrapper and the outer catch see the original exception.
					if(sharkConnection != null){
						Shark.getInstance().emptyCaches(sharkConnection);
					}
					throw e;
				}finally{
					//usuwanie taska z listy po zakończeniu wykonywania
					if(username.equals(ProcessActivityMobileAction.lockedActivities.get(context.getActivityId())))
						ProcessActivityMobileAction.lockedActivities.remove(context.getActivityId());
				}

				//Nie mogłem wykonać zadania
				return ProcessActivityResult.builder()
						.forwardResult(mapping.findForward("notask"))
						.build();
			});
		} catch (Exception ex) {
			// Reached for exceptions rethrown from the lambda or raised by the wrapper itself; it
			// marks the audit as failed and rethrows to the framework.
			log.error(ex.getMessage(), ex);
			request.setAttribute("auditSuccess", false);
			request.setAttribute("audit", audit.buildFailure());
			throw ex;
		}

		// A non-null forward comes only from the handled-exception path, so no form data is
		// prepared in that case.
		if (result.getForwardResult() != null) {
			return result.getForwardResult();
		}


		request.setAttribute("realusername", result.getRealUsername());
		request.setAttribute("taskusername", context.getUsername());
		request.setAttribute("originaltaskusername", session.getAttribute("originalusername"));
		request.setAttribute("message", result.getMessage());
		request.setAttribute("processId", result.getProcessId());
		request.setAttribute("activityId", result.getActivityId());
		// The key derived from the process id is exposed to the view and also passed to the form
		// builder below.
		request.setAttribute("processRightKey", processKeyGenerator.get(result.getProcessId()));
		request.setAttribute("processDefId", result.getProcessDefId());
		request.setAttribute("activityDefId", result.getActivityDefId());
		request.setAttribute("processName", result.getProcessName());
		request.setAttribute("activityName", PackageTranslationHelper.getActivityName(result.getPackageId(), result.getProcessDefId(), result.getActivityDefId()));
		request.setAttribute("packageId", result.getPackageId());
		request.setAttribute("packageVersion", result.getPackageVersion());

		String processRightKey = processKeyGenerator.get(result.getProcessId());
		// Builds the mobile form for this activity and user, tied to the current session id and
		// the process right key.
		request.setAttribute("valdadorForm", formBuilderService.build(result.getProcessId(), result.getActivityId(),
				context.getUsername(), session.getId(), ActionUIFragment.FORM_MOBILE, processRightKey,
				context.getViewId(), context.getSource()));

		// Boolean.valueOf is true only for the text "true" in any letter case; a missing parameter
		// gives false.
		request.setAttribute("devMode", Boolean.valueOf(request.getParameter("devMode")));
		// A missing redirect parameter becomes an empty string rather than null.
		request.setAttribute("redirect", StringUtils.defaultString(request.getParameter("redirect")));
		request.setAttribute("activeTab", "ShowWorkListAction.do");
		// Public system parameters, the system context and this user's delegations for the
		// activity reach the page as JSON strings.
		request.setAttribute("systemParameters", getSystemParametersJson());
		request.setAttribute("systemContext", systemContextService.buildSystemContextJson());
		request.setAttribute("activityDelegations", getActivityDelegationsJson(context.getActivityId(), context.getUsername()));

		// Success is audited only after every attribute above was set without error.
		request.setAttribute("auditSuccess", true);
		request.setAttribute("audit", audit.buildSuccess());
		af = mapping.findForward("task");

		// skinOverride is copied straight from the request and may be null.
		String skin = request.getParameter("skinOverride");
		request.setAttribute("skinOverride", skin);

		return af;
	}

	@SneakyThrows
	private ProcessActivityResult proceed(ProcessActivityContext context, SharkTransaction sharkConnection){

			// The returned assignment drives the rest of the method; anything checkIfCanOpen
			// throws passes straight up to the handlers in execute.
			WfAssignment currentAssignment = internalProcessService.checkIfCanOpen(sharkConnection, context.getUsername(), context.getProcessId(), context.getActivityId());
			String processId = context.getProcessId();
			String activityId = context.getActivityId();
			String username = context.getUsername();
			WfActivity currentActivity = currentAssignment.activity(sharkConnection);
			// An assignment not yet accepted is claimed here: the activity moves to open.running
			// unless already in that state (compared ignoring case), the accept time is saved, and
			// the activity id is reserved for this user.
			if (!currentAssignment.get_accepted_status(sharkConnection)){
				try{
					String activityState  = currentActivity.state(sharkConnection);
					if (activityState.compareToIgnoreCase("open.running")!=0){
						currentActivity.change_state(sharkConnection, "open.running");
					}
					DBManagement.SaveAcceptedTime(activityId, true);
					// putIfAbsent returns the existing holder whenever any entry exists, even one
					// for the same user, so a second concurrent open of the same activity fails;
					// execute's finally block clears the entry only while it still names this
					// user.
					if(lockedActivities.putIfAbsent(activityId, username) != null ){
						throw new AlreadyAcceptedOrAcceptingByAnotherUser();
					}
				}catch(Exception ex){
					// Except for that reservation failure, which is rethrown, any failure while
					// claiming is swallowed: it is logged as a warning if the activity still ended
					// up open.running, otherwise as an error, and processing continues.
					if(ex instanceof AlreadyAcceptedOrAcceptingByAnotherUser)
						throw ex;
					String activityState  = currentActivity.state(sharkConnection);
					if (activityState.equals("open.running")){

						log.warn("Wystąpił błąd przy zmianie statusu:"+ex.getMessage()+"-"+ex.getLocalizedMessage());
					}
					else {
						log.error(ex.getMessage(), ex);
					}
				}
			}

			// Accepted status is read again after the claim attempt; an accepted assignment must
			// still exist for this user and be among the user's work items, or the matching
			// ownership exception is thrown.
			if (currentAssignment.get_accepted_status(sharkConnection)) {
				ExecutionAdministration executionAdministration = SharkUtils.createExecutionAdministration(username);
				WfResource userResource = executionAdministration.getResource(sharkConnection, username);

				// The assignment is looked up again through an execution administration created
				// for this user; null means no assignment for this user remains.
				currentAssignment = SharkFunctions.GetWfAssignment(sharkConnection, executionAdministration, processId, activityId, username);
				if (currentAssignment == null) {
					throw new AlreadyAccepted();
				}

				if (!userResource.is_member_of_work_items(sharkConnection, currentAssignment)) {
					throw new AlreadyAcceptingByAnotherUser();
				}
			}

			AdminMisc adminMisc = Shark.getInstance().getAdminInterface().getAdminMisc();

			// These definition ids, together with the package id, are what execute uses to resolve
			// the translated activity name.
			String processDefId = adminMisc.getProcessDefinitionId(sharkConnection, processId);
			String activityDefId = adminMisc.getActivityDefinitionId(sharkConnection, processId, activityId);

			org.enhydra.shark.xpdl.elements.Package pack = XpdlPackageManager.getInstance().getPackageByProcessId(sharkConnection, processId);

			String message = context.getMessage();
			// Any stored current status for the activity replaces the context message with the
			// optional re-acceptance warning.
			ActivityStatus activityStatus = ActivityStatusManagerExtended.getActivityCurrentStatus(processId, activityId);
			if (activityStatus != null) {
				message = MessageHelper.getOptionalMessage("ponowna_akceptacja_warn_msg");
			}

			String realUsername = Shark.getInstance().getAdminInterface().getUserGroupAdministration().getUserRealName(username);
			com.valdador.pwfl.workflow.process.Process process = ServiceFactory.getProcessService().getProcess(processId);

			// Package id and internal version come from the XPDL package found by process id, and
			// the process name comes from the process service.
			return ProcessActivityResult
					.builder()
					.processId(processId)
					.activityId(activityId)
					.processDefId(processDefId)
					.activityDefId(activityDefId)
					.packageId(pack.getId())
					.packageVersion(pack.getInternalVersion())
					.realUsername(realUsername)
					.message(message)
					.processName(process.getName())
					.build();
	}

	/**
	 * Locale comes from Spring's thread-bound LocaleContextHolder, the user from the session's
	 * username attribute and the ids from request parameters; message, viewId and source are not
	 * set by this builder call.
	 */
	private ProcessActivityContext buildContext(HttpServletRequest request, HttpSession session) {
		Locale locale = LocaleContextHolder.getLocale();
		String username = (String) session.getAttribute("username");

		String activityId = request.getParameter("activityId");
		String processId = request.getParameter("processId");

		return ProcessActivityContext.builder()
				.processId(processId)
				.activityId(activityId)
				.username(username)
				.locale(locale)
				.request(request)
				.session(session)
				.build();
	}

	/**
	 * Builds "<label>: <user> <text>." from two optional message keys; for example label L, user
	 * u1 and text T give "L: u1 T.".
	 */
	private void setMessage(HttpServletRequest request, Locale locale, String username, String message) {
		String formattedMessage = String.format("%s: %s %s.", MessageHelper.getOptionalMessage("Uzytkownik", locale),
				username, MessageHelper.getOptionalMessage(message, locale));

		request.setAttribute("message", formattedMessage);
	}

	/**
	 * Maps the public parameters to DTOs, sorts them by the DTO's natural ordering, serializes
	 * them as a JSON array and escapes the result with JavaScript string rules, so quotes become
	 * backslash-escaped.
	 */
	@SneakyThrows
	private String getSystemParametersJson() {
		List<SystemParameter> parameters = systemParameterFinder.getPublicSystemParameters();
		List<SystemParameterDto> parametersDto = parameters.stream()
				.map(SystemParameterDto::create)
				.sorted()
				.collect(Collectors.toList());

		return StringEscapeUtils.escapeJavaScript(mapper.writeValueAsString(parametersDto));
	}

	/**
	 * Returns "{}" when the delegation list is null or empty, and otherwise a sorted JSON array of
	 * converted DTOs, escaped for JavaScript strings like the system parameters.
	 */
	@SneakyThrows
	private String getActivityDelegationsJson(String activityId, String userName) {
		List<DelegatedActivity> delegatedActs = ServiceFactory.getActivityService()
				.getActivityDelegations(activityId, userName);

		if (!CollectionUtils.isNotEmpty(delegatedActs)) {
			return "{}";
		}

		List<DelegatedActivityDto> delegatedActsDto = delegatedActs.stream()
				.map(delegatedActivityDtoConverter::convertToDto)
				.sorted()
				.collect(Collectors.toList());

		return StringEscapeUtils.escapeJavaScript(mapper.writeValueAsString(delegatedActsDto));
	}

}
