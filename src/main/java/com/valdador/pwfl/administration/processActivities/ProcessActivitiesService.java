/*
 * Lists the activities of one process definition for the administration. It looks up the package
 * that holds the definition, walks that process's activities in their order, and builds one
 * ProcessActivityDto per activity. Each DTO carries a name translated for the caller's locale.
 * Nothing is cached, so every call reads the package and the translations again.
 */
package com.valdador.pwfl.administration.processActivities;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.XpdlPackageManager;

import java.util.ArrayList;
import java.util.List;

import org.enhydra.shark.xpdl.XMLElement;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

/**
 * The activities of a process definition, from the newest package that defines it.
 */
@Service
public class ProcessActivitiesService {

	/** The process's activities in the package's order (empty when no package defines the process). */
	public List<ProcessActivityDto> getProcessActivities(String processDefId) {
		List<ProcessActivityDto> activities = new ArrayList<>();
		Package pkg = XpdlPackageManager.getInstance().getPackageByProcessDefinitionId(processDefId);
		if (pkg == null) {
			return activities;
		}
		WorkflowProcess process = pkg.getWorkflowProcess(processDefId);
		// Locale of the current thread as Spring's LocaleContextHolder holds it, so the translated
		// names follow the caller's request.
		I18Nxpdl xpdl = new I18Nxpdl(LocaleContextHolder.getLocale());
		for (XMLElement element : process.getActivities()) {
			Activity activity = (Activity) element;
			// The key joins package id, process id and activity id, so the same activity id in two
			// processes gets its own translation.
			String key = XpdlKey.forPackage(pkg.getId()).forProcess(processDefId).forActivity(activity.getId()).getKey();
			String translated = xpdl.getStringSilent(key);
			// An unnamed activity is listed under its id: a null or empty name with id "A1" gives
			// "A1".
			String name = activity.getName() == null || activity.getName().isEmpty() ? activity.getId() : activity.getName();
			// When the lookup returns the key itself, no translation was found, and the package
			// name is used as the translated name.
			activities.add(new ProcessActivityDto(activity.getId(), name, key.equals(translated) ? name : translated, activity.getDescription()));
		}
		return activities;
	}
}
