/*
 * Sends a mail to each user whose login is listed in a process variable, skipping any address
 * already in the excluded list. The send method reads the process context, splits the variable's
 * value into logins, looks each one up and mails its address. It then adds that address to the
 * caller's excludedEmails list, so a login repeated in the variable, or a later receiver given the
 * same list, does not mail that address twice.
 */
package com.valdador.cuf.automatictask.mail.receivers;

import com.valdador.cuf.automatictask.mail.ReceiverTypes;
import com.valdador.cuf.automatictask.mail.SendMailSender;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;

import org.springframework.stereotype.Component;

@Component
public class UsersInVariableReceiver implements Receiver {
	private String variableId;
	
	@Override
	public ReceiverTypes getType() {
		return ReceiverTypes.VAR_USER;
	}

	@Override
	public void send(String receiverId, String subject, String content, List<WfDocument> attachments, List<String> excludedEmails, String processId) throws MessagingException {
		variableId = receiverId;
		ProcessService processService = ServiceFactory.getProcessService();
		UserService userService = ServiceFactory.getUserService();
		Map<String, Object> processContext = processService.getProcessContext(processId);
		// The variable holds logins separated by ";", each trimmed before the lookup. A missing
		// variable or an unknown login makes this method throw.
		String[] receivers = processContext.get(variableId).toString().split(";");
		for (String sUserName : receivers) {
			User user = userService.getUser(sUserName.trim());
			// The check and the add both act on the caller's list, so it must accept additions,
			// and after the call it holds every address this call mailed.
			if(!excludedEmails.contains(user.getEmail())) {
				SendMailSender.getInstance().send(user.getEmail(), subject, content, attachments);
				excludedEmails.add(user.getEmail());
			}
		}
	}

	
}
