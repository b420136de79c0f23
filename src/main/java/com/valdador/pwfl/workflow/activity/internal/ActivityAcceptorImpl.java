/*
 * Accepts (completes) a workflow activity on behalf of a user by handing the request to the
 * workflow engine's activity manager. acceptActivity unpacks an AcceptationDefinition and defaults
 * the i18n XPDL to the current request locale. It reads the engine's default administrator
 * credentials and builds the activity context from the stored one plus caller overrides. It then
 * runs the acceptance inside a Shark transaction and converts any failure into a ServiceException.
 */
package com.valdador.pwfl.workflow.activity.internal;

import com.talrarex.enhydra.shark.WfActivityManager;
import com.talrarex.i18n.I18Nxpdl;
import com.valdador.pwfl.transaction.InternalSharkTransactionManager;
import com.valdador.pwfl.transaction.SharkTransactional;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.ActivityAcceptor;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.util.AcceptationDefinition;

import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

@Service("activityAcceptor")
public class ActivityAcceptorImpl implements ActivityAcceptor {

	private static Logger log = Logger
			.getLogger(ActivityAcceptorImpl.class);

	@Autowired
	private InternalSharkTransactionManager txManager;

	@Override
	@SharkTransactional
	public void acceptActivity(AcceptationDefinition definition) {
		
		String activityId = definition.getActivityId();
		String processId = definition.getProcessId();
		String userName = definition.getExecutor();
		String actionName = definition.getActionName();
    	Map<String, Object> contextMap = definition.getContextMap();
    	boolean ignoreOwnerShip = definition.getIgnoreOwnerShip();
    	I18Nxpdl i18nXpdl = definition.getI18nXpdl();
    	// When the caller supplies no I18Nxpdl, the locale bound to the current thread by Spring
    	// decides the language.
    	if(i18nXpdl == null) {
    		i18nXpdl = new I18Nxpdl(LocaleContextHolder.getLocale());
    	}
    	
		log.debug("Próba akceptacji zadania o parametrach:");
		log.debug("activityId: " + activityId);
		log.debug("processId: " + processId);
		log.debug("acceptingUserId: " + userName);
		log.debug("actionName: " + actionName);
		
		ActivityService as = ServiceFactory.getActivityService();
		String adminUserName = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME");
		// Shark properties may hold the values wrapped in double quotes, so every quote character
		// is removed; a value stored as "admin" with quotes becomes admin.
		adminUserName = adminUserName.replaceAll("[\"]", "");
		String adminPassword = Shark.getInstance().getProperties().getProperty("DEFAULT_ADMINISTRATOR_PASSWORD");
		adminPassword = adminPassword.replaceAll("[\"]", "");
		// The stored activity context is the base map; caller entries are copied over it
		// afterwards, so on a duplicate key the caller's value wins.
		Map<String, Object> ctx = as.getActivityContext(processId, activityId);
		
		if(contextMap != null) {
			ctx.putAll(contextMap);
		}
		
		try {
			WfActivityManager wfActivityManager = new WfActivityManager(ctx, activityId, processId, 
				adminUserName, adminPassword, userName, actionName);
			// Ownership and language settings must be applied before acceptActivitySequentially,
			// which does the actual acceptance.
			wfActivityManager.setIgnoreOwnership(ignoreOwnerShip);
			wfActivityManager.setXpdl(i18nXpdl);
			wfActivityManager.acceptActivitySequentially();
			log.debug("zakonczono akceptację zadania");	
		} catch (Throwable e) {
			throw new ServiceException(e);
		}
		
		
	}

}
