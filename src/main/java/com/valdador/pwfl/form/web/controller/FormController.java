/*
 * Handles form submissions under /form: saving form data, accepting an activity for real or as a
 * preview, and validating combo boxes. Each handler takes the session user and locale and
 * delegates to the form service with the raw request parameter map. Accept and preview first
 * check, only for process definitions that require password acceptance, that the submitted
 * password authenticates the session user in the session's domain. If it does not, they return a
 * failed result with the reset flag set. Service outcomes are then mapped to response objects by
 * the finalize methods, which copy either the success fields or the error fields.
 */
package com.valdador.pwfl.form.web.controller;

import com.talrarex.security.WorkflowPrincipal;
import com.talrarex.security.authentication.AuthenticationInterceptor;
import com.talrarex.security.authentication.Authenticator;
import com.talrarex.security.authentication.LdapAuthenticator;
import com.talrarex.security.authentication.SharkAuthenticator;
import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.DomainService;
import com.valdador.pwfl.form.language.FormTranslator;
import com.valdador.pwfl.form.service.FormService;
import com.valdador.pwfl.form.util.FormUtils;
import com.valdador.pwfl.form.util.object.ActivityAcceptance;
import com.valdador.pwfl.form.util.object.ComboBoxesValidation;
import com.valdador.pwfl.form.web.result.AcceptActivityResult;
import com.valdador.pwfl.form.web.result.ComboBoxesValidationResult;
import com.valdador.pwfl.form.web.result.SubmitResult;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/form")
public class FormController {
	
	public static final Logger log = Logger.getLogger(FormController.class);
	
	@Autowired
	private FormService formService;
	@Autowired
	private FormTranslator formTranslator;
	
	/**
	 * Names the session attribute holding the domain id. The value plusworkflow selects built-in
	 * authentication, and any other value is parsed as the numeric id of a stored domain.
	 */
	private static final String DOMAIN_ID_ATTR_NAME = "domain";
	/**
	 * Separator between a domain prefix and the login, used when stripping the prefix for LDAP.
	 */
	private static final String USER_DOMAIN_SPLIT_SIGN = "/";
	
	@RequestMapping(value = "/save", method = RequestMethod.POST)
	public @ResponseBody SubmitResult save(HttpServletRequest request, 
			@RequestParam("processId") String processId, @RequestParam("activityId") String activityId) {
		SubmitResult result = new SubmitResult();
		Locale locale = LocaleContextHolder.getLocale();
		String userId = FormUtils.getUserIdFromSession(request);
		// The whole parameter map goes to the service, including processId and activityId
		// themselves.
		boolean success = formService.save(processId, activityId, userId, 
				request.getParameterMap(), locale);
		if (success) {
			result.setMessage(formTranslator.translateMessage(locale, "Formularz_zostal_zapisany"));
			result.setSuccess(true);
			// The audit attribute is set only on a successful save.
			request.setAttribute("auditSuccess", true);
		} else {
			result.setMessage(formTranslator.translateMessage(locale, "Wystapil_blad_podczas_zapisywania_formularza"));			
			result.setSuccess(false);
		}
		return result;
	}
	
	/**
	 * skipConfirmations is an optional primitive, so Spring binds a missing value as false and
	 * confirmations are not skipped unless the flag is sent.
	 */
	@RequestMapping(value = "/accept", method = RequestMethod.POST)
	public @ResponseBody AcceptActivityResult accept(HttpServletRequest request, 
			@RequestParam("processId") String processId,
			@RequestParam("activityId") String activityId,
			@RequestParam("actionName") String actionName,
			@RequestParam(value = "password", required = false) String password,
			@RequestParam(value = "#skipConfirmations", required = false) boolean skipConfirmations,
			@RequestParam(value = "#redirect", required = false) String redirect,
			@RequestParam("#processDefId") String processDefId) {
		Locale locale = LocaleContextHolder.getLocale();
		String userId = FormUtils.getUserIdFromSession(request);
		// The session password goes to the service, while the submitted password is used only for
		// the authorization check below.
		String userPassword = FormUtils.getUserPasswordFromSession(request);
		if (shouldBuildValidationExceptionResult(processDefId, userId, password, request.getSession(false))) {
			// The check runs before the service is called, so a failed authorization accepts
			// nothing.
			return buildValidationExceptionResult(buildAuthorizationFailedMessage(locale), true);
		}
		ActivityAcceptance activityAcceptance = formService.accept(processId, activityId, actionName, 
				userId, userPassword, request.getParameterMap(), skipConfirmations, locale, redirect);
		AcceptActivityResult result = finalizeActivityAcceptance(activityAcceptance);
		// The audit attribute mirrors the service's own audit flag, whether or not acceptance
		// succeeded.
		request.setAttribute("auditSuccess", activityAcceptance.getAuditSuccess());
		return result;
	}	
	
	@RequestMapping(value = "/acceptPreview", method = RequestMethod.POST)
	public @ResponseBody AcceptActivityResult acceptPreview(HttpServletRequest request, 
			@RequestParam("processId") String processId,
			@RequestParam("activityId") String activityId,
			@RequestParam("actionName") String actionName,
			@RequestParam(value = "password", required = false) String password,
			@RequestParam(value = "#skipConfirmations", required = false) boolean skipConfirmations,
			@RequestParam("#contextMap") String contextMap,
			@RequestParam("#xpdl") String xpdl,
			@RequestParam("#processDefId") String processDefId,
			@RequestParam("#activityDefId") String activityDefId) {
		Locale locale = LocaleContextHolder.getLocale();
		String userId = FormUtils.getUserIdFromSession(request);
		String userPassword = FormUtils.getUserPasswordFromSession(request);
		if (shouldBuildValidationExceptionResult(processDefId, userId, password, request.getSession(false))) {
			return buildValidationExceptionResult(buildAuthorizationFailedMessage(locale), true);
		}
		// The preview works from the posted context map and XPDL text and from the definition ids
		// rather than from a running process, and it sets no audit attribute.
		ActivityAcceptance activityAcceptance = formService.acceptPreview(contextMap, xpdl, processDefId, 
				activityDefId, actionName, userId, userPassword, request.getParameterMap(), skipConfirmations, locale);
		AcceptActivityResult result = finalizeActivityAcceptance(activityAcceptance);
		return result;
	}
	
	private boolean shouldBuildValidationExceptionResult(String processDefId, String userId, 
			String password, HttpSession session) {
		// The && short-circuits, so the authenticator is built and run only when the definition
		// requires password acceptance.
		return FormUtils.shouldAcceptTaskWithPassword(processDefId) && 
				isUserUnauthorized(userId, password, session);
	}
	
	private AcceptActivityResult buildValidationExceptionResult(String message, boolean resetPassword) {
		AcceptActivityResult result = new AcceptActivityResult();
		result.setSuccess(false);
		result.setResetPassword(resetPassword);
		result.setMessages(buildValidationExceptionMessages(message));
		return result;
	}
	
	private List<String> buildValidationExceptionMessages(String message) {
		List<String> messages = new ArrayList<String>();
		messages.add(message);
		return messages;
	}
	
	private boolean isUserUnauthorized(String login, String password, HttpSession session) {
		Authenticator authenticator = null;
		// A missing domain attribute becomes an empty string, which does not match plusworkflow
		// and so falls to the domain branch.
		String domainId = StringUtils.defaultString((String) session.getAttribute(DOMAIN_ID_ATTR_NAME));
		// compareTo returning 0 means an exact, case-sensitive match.
		if (domainId.compareTo("plusworkflow") == 0) {
			authenticator = buildDefaultDomainAuthenticator(login, password, session);
		} else {
			authenticator = buildDomainAuthenticator(domainId, login, password, session);
		}
		// The user counts as unauthorized exactly when the chosen authenticator rejects the
		// credentials.
		return !authenticator.authenticate();
	}
	
	private Authenticator buildDefaultDomainAuthenticator(String login, String password, HttpSession session) {
		// The built-in authenticator gets the login as given, prefix included.
		WorkflowPrincipal principal = new WorkflowPrincipal(login, password);
		return new SharkAuthenticator(principal, session, AuthenticationInterceptor.LoginType.PLUSWORKFLOW);
	}
	
	private Authenticator buildDomainAuthenticator(String domainId, String login, String password, HttpSession session) {
		DomainService domainService = SpringContext.getBean(DomainService.class);
		// The session value is parsed as a Long to look up the domain whose name goes into the
		// principal.
		Domain domain = domainService.getDomain(new Long(domainId));
		String loginWithoutDomain = getLoginWithoutDomain(login);
		WorkflowPrincipal principal = new WorkflowPrincipal(loginWithoutDomain, password, domainId, domain
				.getDomainName());
		return new LdapAuthenticator(principal, session);
	}

	private String getLoginWithoutDomain(String login) {
		// The limit of 2 splits only at the first slash and keeps a trailing empty part: abc/user1
		// gives user1, abc/x/y gives x/y, and abc/ gives an empty login. A login without a slash
		// is returned unchanged.
		String[] splittedLogin = login.split(USER_DOMAIN_SPLIT_SIGN, 2);
		if (splittedLogin.length == 2) {
			return splittedLogin[1];
		}
		return login;
	}

	private String buildAuthorizationFailedMessage(Locale locale) {
		// A period is appended to the translated text to form the single message of the failed
		// result.
		return formTranslator.translateMessage(locale, "Autoryzacja_zakonczona_niepomyslnie") + ".";
	}	
	
	private AcceptActivityResult finalizeActivityAcceptance(ActivityAcceptance activityAcceptance) {
		AcceptActivityResult result = new AcceptActivityResult();
		// Only the fields of the taken branch are copied, and the other branch's fields keep
		// whatever defaults the result object has.
		if (activityAcceptance.isSuccess()) {
			result.setConfirmations(activityAcceptance.getConfirmations());
			result.setForwardUrl(activityAcceptance.getForwardUrl());
			result.setSuccess(true);
		} else {
			result.setSuccess(false);
			result.setErrors(activityAcceptance.getErrors());
			result.setMessages(activityAcceptance.getMessages());
			result.setCallbackValidators(activityAcceptance.getCallbackValidators());
			result.setErrorCells(activityAcceptance.getErrorCells());
		}
		return result;
	}	
	
	/**
	 * An absent checkForm is bound as false, and the outcome goes through the same kind of mapping
	 * as acceptance.
	 */
	@RequestMapping(value = "/validateComboBoxes", method = RequestMethod.POST)
	public @ResponseBody ComboBoxesValidationResult validateComboBoxes(HttpServletRequest request, 
			@RequestParam("processId") String processId, @RequestParam("activityId") String activityId,
			@RequestParam(value = "checkForm", required = false) boolean checkForm) {
		Locale locale = LocaleContextHolder.getLocale();
		String userId = FormUtils.getUserIdFromSession(request);
		ComboBoxesValidation comboBoxesValidation = formService
				.validateComboBoxes(processId, activityId, userId, request.getParameterMap(), checkForm, locale);
		return finalizeComboBoxesValidation(comboBoxesValidation);
	}	
	
	private ComboBoxesValidationResult finalizeComboBoxesValidation(ComboBoxesValidation comboBoxesValidation) {
		ComboBoxesValidationResult result = new ComboBoxesValidationResult();
		// Same mapping as for acceptance, without confirmations, forward URL or callback
		// validators.
		if (comboBoxesValidation.isSuccess()) {
			result.setSuccess(true);
		} else {
			result.setSuccess(false);
			result.setErrors(comboBoxesValidation.getErrors());
			result.setMessages(comboBoxesValidation.getMessages());
			result.setErrorCells(comboBoxesValidation.getErrorCells());
		}
		return result;
	}	
	
}
