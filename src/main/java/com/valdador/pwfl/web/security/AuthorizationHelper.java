package com.valdador.pwfl.web.security;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.web.security.exception.NotFullRightsException;
import com.valdador.pwfl.web.util.SessionUtils;
import com.valdador.pwfl.workflow.CheckProcessAccess;

import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

/**
 * Rights checks of the web controllers for the logged-in user. A failed check first runs the caller's
 * callback (e.g. to record a failed audit), then throws {@link NotFullRightsException}.
 */
@Component
public class AuthorizationHelper {

	@Autowired
	private CheckProcessAccess checkProcessAccess;

	/** The user holds the full administration right. */
	public void assertFullAdministrationRights(Runnable onDenied) {
		assertFullRights(RightTreeBuilder.builder().system().admin().build(), onDenied);
	}

	/** The user holds the full right of the given level. */
	public void assertFullRights(String rightLevel, Runnable onDenied) {
		if (checkRight(rightLevel) != Authorization.nFULL) {
			deny(rightLevel, onDenied);
		}
	}

	/** The user holds the full or a partial right of the given level. */
	public void assertFullOrPartRights(String rightLevel, Runnable onDenied) {
		int right = checkRight(rightLevel);
		if (right != Authorization.nFULL && right != Authorization.nPART) {
			deny(rightLevel, onDenied);
		}
	}

	/** The user may view the process. */
	public void assertProcessAccess(String processId, Runnable onDenied) {
		if (!checkProcessAccess.canUserViewProcess(SessionUtils.getLoggedUserName(), processId)) {
			deny("process " + processId, onDenied);
		}
	}

	/**
	 * The result of the action when the user may view the history of the process (by right, or by the
	 * process key given); 403 without running the action otherwise.
	 */
	public <T> ResponseEntity<T> ensureProcessAccess(String processId, String rightKey, Supplier<T> action) {
		if (!checkProcessAccess.canUserViewProcessHistory(SessionUtils.getLoggedUserName(), processId, rightKey)) {
			return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
		}
		return ResponseEntity.ok(action.get());
	}

	private int checkRight(String rightLevel) {
		return Authorization.CheckRight(rightLevel, SessionUtils.getLoggedUserName(), false);
	}

	private void deny(String what, Runnable onDenied) {
		onDenied.run();
		throw new NotFullRightsException("No right: " + what);
	}
}
