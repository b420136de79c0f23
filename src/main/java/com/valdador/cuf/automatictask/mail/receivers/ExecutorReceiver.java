/*
 * Mails the user currently assigned to an activity of the given process, where receiverId is an
 * activity definition id. It lists the process's activities and picks the first one with that
 * definition. It then loads the activity entity to read its resource id and resolves that id to a
 * user, who is mailed unless the address is already excluded.
 */
package com.valdador.cuf.automatictask.mail.receivers;

import com.valdador.cuf.automatictask.mail.ReceiverTypes;
import com.valdador.cuf.automatictask.mail.SendMailSender;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityEntity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityService;

import java.util.List;

import javax.mail.MessagingException;

import org.springframework.stereotype.Component;

@Component
public class ExecutorReceiver implements Receiver {

	private String activityDefId;

	@Override
	public ReceiverTypes getType() {
		return ReceiverTypes.EXECUTOR;
	}

	@Override
	public void send(String receiverId, String subject, String content, List<WfDocument> attachments,
			List<String> excludedEmails, String processId) throws MessagingException {
		activityDefId = receiverId;
		
		ActivityFinder activityFinder = FinderFactory.getActivityFinder();

		List<Activity> listActivity = activityFinder.findByProcessId(processId);
		String sActivityId = null;

		// Takes the first activity of the process with a matching definition id. If none matches,
		// or it has no performer yet, no mail is sent to this receiver.
		for (Activity activity : listActivity) {
			if (activity.getActivityDefinitionId().equals(activityDefId)) {
				sActivityId = activity.getActivityId();
				break;
			}
		}
		if (sActivityId == null) {
			return;
		}
		ActivityService activityService = SpringContext.getBean(ActivityService.class);
		// The activity is cast to ActivityEntity to reach getResourceId; a null activity or a null
		// resource id ends the call without sending.
		final ActivityEntity activity = (ActivityEntity) activityService.getActivity(processId, sActivityId);
		if (activity == null || activity.getResourceId() == null) {
			return;
		}

		UserService userService = ServiceFactory.getUserService();
		// The resource id is used as the user key; if no user is found, no mail is sent.
		User user = userService.getUser(activity.getResourceId());

		// excludedEmails is compared by string equality and extended after sending, so a later
		// receiver in the same run does not mail this user again.
		if (user != null && !excludedEmails.contains(user.getEmail())) {
			SendMailSender.getInstance().send(user.getEmail(), subject, content, attachments);
			excludedEmails.add(user.getEmail());
		}
	}

}
