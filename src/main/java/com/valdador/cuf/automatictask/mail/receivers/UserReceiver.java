/*
 * Mails the user whose user name is receiverId, unless that address was already mailed in this
 * run.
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
public class UserReceiver implements Receiver {

	private String userName;

	@Override
	public ReceiverTypes getType() {
		return ReceiverTypes.USER;
	}

	@Override
	public void send(String receiverId, String subject, String content, List<WfDocument> attachments,
			List<String> excludedEmails, String processId) throws MessagingException {
		userName = receiverId;

		UserService userService = ServiceFactory.getUserService();
		// getUser must find the user, because its email is read without a null check.
		User user = userService.getUser(userName);

		// The address is added to excludedEmails after sending, so another receiver that reaches
		// the same user later skips it.
		if (!excludedEmails.contains(user.getEmail())) {
			SendMailSender.getInstance().send(user.getEmail(), subject, content, attachments);
			excludedEmails.add(user.getEmail());
		}

	}

}
