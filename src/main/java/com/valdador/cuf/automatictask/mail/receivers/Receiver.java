/*
 * Contract for one kind of mail target: getType names the ReceiverTypes value it handles, and send
 * mails the addresses resolved from receiverId.
 */
package com.valdador.cuf.automatictask.mail.receivers;

import com.valdador.cuf.automatictask.mail.ReceiverTypes;
import com.valdador.pwfl.archive.WfDocument;

import java.util.List;

import javax.mail.MessagingException;

public interface Receiver {
	
	ReceiverTypes getType();
		
	/**
	 * Every implementation skips addresses already in excludedEmails and adds the ones it mails,
	 * so the list passed in must be mutable.
	 */
	void send(String receiverId, String subject, String content, List<WfDocument> attachments, List<String> excludedEmails, String processId) throws MessagingException;
		
}
