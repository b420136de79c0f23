/*
 * Decides whether a user may see an activity's history. A key that matches the activity ID grants
 * access straight away; otherwise the process-level check on the owning process decides. The
 * request-based method takes the key from the "key" request parameter and, on refusal, stores a
 * localized message in the "message" request attribute for the view to show.
 */
package com.valdador.pwfl.workflow;

import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.ShaKey;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CheckActivityAccess {

	private static Logger log = LoggerFactory.getLogger(CheckActivityAccess.class);

	@Autowired
	private CheckProcessAccess checkProcessAccess;

	@Autowired
	private ShaKey activityKey;

	public boolean validateIfUserAllowedToViewActivityHistoryAndSetErrorMessage(
			HttpServletRequest request, String userName, String procId,
			String activityId) {
		if (canUserViewActivityHistory(userName, procId, activityId,
				request.getParameter("key"))) {
			return true;
		} else {
			// The message names the process ID, not the activity ID, and gets a trailing period.
			String message = MessageHelper.getOptionalMessage("error.processaccess.view.no",
					new Object[]{procId}) + ".";
			log.debug(message);
			request.setAttribute("message", message);
			return false;
		}
	}

	@Transactional
	public boolean canUserViewActivityHistory(String userName, String processId,
			String activityId, String key) {
		try {
			// Sprawdzenie hasha i na tej podstawie wpuszczenie do historii
			if (activityKey.isCorrect(key, activityId)) {
				return true;
			}

			// Jesli klucz nie pasuje, sprawdzamy dostep do procesu
			if (!checkProcessAccess.checkProcess(userName, processId)) {
				return false;
			}
			return true;
			
		} catch (Exception e) {
			log.error("Not possible to check user [{}] access due to : ", userName, e);
			return false;
		}

	}
}
