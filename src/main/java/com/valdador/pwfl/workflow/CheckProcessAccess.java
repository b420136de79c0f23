package com.valdador.pwfl.workflow;

import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.ShaKey;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.process.ProcessDefinition;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Class that allow checks a user's access to process.
 */
@Service
public class CheckProcessAccess {

	private static Logger log = LoggerFactory.getLogger(CheckProcessAccess.class);

	@Autowired
	private ProcessService processService;

	@Autowired
	private ActivityFinder activityFinder;

	@Autowired
	private CheckView checkView;

	@Autowired
	private ShaKey processKey;

	/**
	 * Same flow as the activity variant, with the key checked against the process id instead.
	 */
	public boolean validateIfUserAllowedToViewProcessHistoryAndSetErrorMessage(HttpServletRequest request,
			String userName, String procId) {
		if (canUserViewProcessHistory(userName, procId, request.getParameter("key"))) {
			return true;
		} else {
			String message = MessageHelper.getOptionalMessage("error.processaccess.view.no", new Object[] { procId })
					+ ".";
			log.debug(message);
			request.setAttribute("message", message);
			return false;
		}
	}

	/**
	 * Sprawdza czy user może oglądać historię procesu <br>
	 * Lub posiada poprawny klucz sha<br>
	 * Logika i poszczególne kroki zapisane sa w {@link #checkProcess} <br>
	 */
	@Transactional
	public boolean canUserViewProcessHistory(String userName, String processId, String key) {
		try {
			// Sprawdzenie hasha i na tej podstawie wpuszczenie do historii
			if (processKey.isCorrect(key, processId)) {
				return true;
			}

			// Jesli klucz nie pasuje, sprawdzamy dostep do procesu
			if (!checkProcess(userName, processId)) {
				return false;
			}
			return true;

		} catch (Exception e) {
			// Any exception, including one thrown inside checkProcess, is logged and returns
			// false.
			log.error("Not possible to check user [{}] access due to : ", userName, e);
			return false;
		}

	}

	/**
	 * Sprawdza dostęp do instancji procesu.
	 *
	 * Użytkownik ma dostęp do instancji procesu jeżeli<br>
	 * 1. użytkownik ma uprawnienie do podglądu danego typu procesów <br>
	 * 2. użytkownikowi przydzielono zadanie w ramach instancji procesu <br>
	 * 3. użytkownik wykonał jakieś zadanie w ramach instancji procesu <br>
	 * 4. instancja procesu istnieje w jakimkolwiek widoku do którego ma
	 * dostęp <br>
	 */
	@Transactional
	public boolean canUserViewProcess(String userName, String processId) {
		try {
			// Test nr 1 Process Access
			com.valdador.pwfl.workflow.process.Process process = processService.getProcess(processId,
					"processDefinition");
			ProcessDefinition processDef = process.getProcessDefinition();

			if (hasUserAccessToViewProcess(userName, processDef.getProcessDefinitionId())) {
				return true;
			}

			// Test nr 2 Active Task
			// Czy userowi bylo przydzielone jakiekolwiek zadanie z
			// danego procesu?
			if (hasUserAnyProcessActivityAssigned(userName, processId)) {
				return true;
			}

			// Test nr 3 Executed Task
			// Czy user wykonywal jakies zadanie?
			if (isUserExecutorOfAnyProcessActivity(userName, processId)) {
				return true;
			}

			// Test nr 4 Dostęp do widoków
			if (!canUserViewProcessByAnyAvailableView(userName, process)) {
				return false;
			}
			return true;

		} catch (Exception e) {
			log.error("Not possible to check user [{}] access due to : ", userName, e);
			return false;
		}

	}

	/**
	 * Metoda do sprawdzania bezpieczeństwa dostępu do historii danego procesu.
	 */
	@Transactional
	protected boolean checkProcess(String userName, String processId) throws SQLException {
		// Exceptions from loading the process propagate to the caller, unlike in
		// canUserViewProcess.
		com.valdador.pwfl.workflow.process.Process process = processService.getProcess(processId,
				"processDefinition");
		ProcessDefinition processDef = process.getProcessDefinition();

		// Test nr 1
		if (hasUserAccessToProcessTypeNotLimitedHistory(userName, processDef.getProcessDefinitionId())) {
			return true;
		}

		// Test nr 2
		if (canUserViewProcess(userName, processId)) {
			return true;
		}
		return false;
	}

	/**
	 * Sprawdza czy user ma nieograniczony dostęp do historii procesów danego typu,
	 * dla ścieżki uprawnienia: system.workflow.processes.history.<id_def_procesu>.
	 */
	protected boolean hasUserAccessToProcessTypeNotLimitedHistory(String userName, String processDefinitionId)
			throws SQLException {
		// A right counts as granted only when checkRight returns 0; any other result means no
		// access.
		if (Authorization.checkRight("system.workflow.processes.history." + processDefinitionId, userName, false,
				false) == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Sprawdza dostęp usera do podglądu procesów danej definicji,
	 * dla ścieżki uprawnienia: system.workflow.processes.view.<id_def_procesu>.
	 */
	protected boolean hasUserAccessToViewProcess(String userName, String processDefId) throws SQLException {
		// Uses the same 0-means-granted rule as the history right, but with the "view" path.
		if (Authorization.checkRight("system.workflow.processes.view." + processDefId, userName, false, false) == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Sprawdza dla każdego dostępnego userowi widoku, czy user może przez niego
	 * zobaczyć instancję procesu.
	 */
	protected boolean canUserViewProcessByAnyAvailableView(String userName,
			com.valdador.pwfl.workflow.process.Process process) {
		List<UserSearchViewTable> userAvailableViews = getUserAllAvailableViews(userName);
		List<String> userAvailableViewsIds = getViewsIds(userAvailableViews);

		// Stops at the first view that shows the process; an empty view list means false.
		for (String viewId : userAvailableViewsIds) {
			if (checkView.canUserViewProcessByView(userName, process, viewId)) {
				return true;
			}
		}
		return false;
	}

	private List<UserSearchViewTable> getUserAllAvailableViews(
			String sUserName) {
		DBManagement dbm = new DBManagement();
		List<UserSearchViewTable> views = dbm
				.GetAllUserSearchViewsForUserWithType(sUserName, "public");
		// Private views are appended to the public ones in the same list, so public views are
		// checked first.
		views.addAll(dbm.GetAllUserSearchViewsForUserWithType(sUserName, "private"));

		return views;
	}

	private List<String> getViewsIds(List<UserSearchViewTable> views) {
		List<String> viewsIds = new ArrayList<>();
		for (UserSearchViewTable view : views) {
			viewsIds.add(view.getId().toString());
		}
		return viewsIds;
	}

	/**
	 * Sprawdza czy jakakolwiek aktywnosc w procesie jest przypisana/przydzielona userowi
	 */
	protected boolean hasUserAnyProcessActivityAssigned(String userName, String processId) {
		List<Activity> assignedActivities = activityFinder.findActivitiesAssignedToUserFromProcess(userName, processId);
		// A null or empty result from the finder both mean no assigned activity.
		if (assignedActivities != null && assignedActivities.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Sprawdza czy jakakolwiek aktywnosc w procesie zostala wykonana przez usera
	 */
	protected boolean isUserExecutorOfAnyProcessActivity(String userName, String processId) {
		List<Activity> executedActivities = activityFinder.findActivitiesExecutedByUserFromProcess(userName, processId);
		// Same null/empty handling as for assigned activities.
		if (executedActivities != null && executedActivities.size() > 0) {
			return true;
		}
		return false;
	}
}
