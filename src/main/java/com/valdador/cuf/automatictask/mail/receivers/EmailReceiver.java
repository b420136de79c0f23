/*
 * Sends the mail to receiverId, treated as a literal email address, unless that address is already
 * in excludedEmails.
 */
package com.valdador.cuf.automatictask.mail.receivers;

import com.valdador.cuf.automatictask.mail.ReceiverTypes;
import com.valdador.cuf.automatictask.mail.SendMailSender;
import com.valdador.pwfl.archive.WfDocument;

import java.util.List;

import javax.mail.MessagingException;

import org.springframework.stereotype.Component;

@Component
public class EmailReceiver implements Receiver {

	private String address;

	@Override
	public ReceiverTypes getType() {
		return ReceiverTypes.EMAIL;
	}

	@Override
	public void send(String receiverId, String subject, String content, List<WfDocument> attachments,
			List<String> excludedEmails, String processId) throws MessagingException {
		address = receiverId;

		// The check is an exact string match. The address is added after sending so that later
		// receivers in the same run skip it.
		if (!excludedEmails.contains(address)) {
			SendMailSender.getInstance().send(address, subject, content, attachments);
			excludedEmails.add(address);
		}
	}

}
