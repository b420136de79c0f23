/*
 * Reads a process variable that holds email addresses separated by semicolons and mails each one
 * not already in excludedEmails.
 */
package com.valdador.cuf.automatictask.mail.receivers;

import com.valdador.cuf.automatictask.mail.ReceiverTypes;
import com.valdador.cuf.automatictask.mail.SendMailSender;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class EmailsInVariableReceiver implements Receiver {

	private Logger log = Logger.getLogger(EmailsInVariableReceiver.class);

	private String variableId;

	@Override
	public ReceiverTypes getType() {
		return ReceiverTypes.VAR_EMAIL;
	}

	@Override
	public void send(String receiverId, String subject, String content, List<WfDocument> attachments,
			List<String> excludedEmails, String processId) throws MessagingException {
		variableId = receiverId;

		ProcessService processService = ServiceFactory.getProcessService();
		Map<String, Object> processContext = processService.getProcessContext(processId);

		String[] receivers = processContext.get(variableId).toString().split(";");

		for (String sAddress : receivers) {

			if (sAddress.split("@").length > 1) {

				if (!excludedEmails.contains(sAddress)) {

					SendMailSender.getInstance().send(sAddress, subject, content, attachments);

					excludedEmails.add(sAddress);
				}
			} else {
				log.warn("Niepoprawny adres email");
			}
		}
	}
}
