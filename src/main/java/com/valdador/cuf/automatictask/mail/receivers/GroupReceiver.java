/*
 * Mails every member of the group named by receiverId, skipping addresses already in
 * excludedEmails and adding each address it sends to.
 */
package com.valdador.cuf.automatictask.mail.receivers;

import com.valdador.cuf.automatictask.mail.ReceiverTypes;
import com.valdador.cuf.automatictask.mail.SendMailSender;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.List;

import javax.mail.MessagingException;

import org.springframework.stereotype.Component;

@Component
public class GroupReceiver implements Receiver {

	private String groupName;

	@Override
	public ReceiverTypes getType() {
		return ReceiverTypes.GROUP;
	}

	@Override
	public void send(String receiverId, String subject, String content, List<WfDocument> attachments,
			List<String> excludedEmails, String processId) throws MessagingException {
		groupName = receiverId;

		UserService userService = ServiceFactory.getUserService();
		// The group must exist, since getUsers is called on the result directly. Two members who
		// share one address get a single mail, because the first send records it.
		for (User user : userService.getGroup(groupName, "users").getUsers()) {
			if (!excludedEmails.contains(user.getEmail())) {
				SendMailSender.getInstance().send(user.getEmail(), subject, content, attachments);
				excludedEmails.add(user.getEmail());
			}
		}
	}

}
