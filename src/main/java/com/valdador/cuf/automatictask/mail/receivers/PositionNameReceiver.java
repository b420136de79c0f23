/*
 * Mails the users of all positions named receiverId, skipping addresses already in excludedEmails.
 */
package com.valdador.cuf.automatictask.mail.receivers;

import com.valdador.cuf.automatictask.mail.ReceiverTypes;
import com.valdador.cuf.automatictask.mail.SendMailSender;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.FinderFactory;

import java.util.List;

import javax.mail.MessagingException;

import org.springframework.stereotype.Component;

@Component
public class PositionNameReceiver implements Receiver {

	private String positionName;

	@Override
	public ReceiverTypes getType() {
		return ReceiverTypes.POSITION_BY_NAME;
	}

	@Override
	public void send(String receiverId, String subject, String content, List<WfDocument> attachments,
			List<String> excludedEmails, String processId) throws MessagingException {
		positionName = receiverId;

		PositionFinder positionFinder = FinderFactory.getPositionFinder();

		// findByName may return several positions with the same name, and each is mailed in turn;
		// "user" is passed along with the name.
		for (Position position : positionFinder.findByName(positionName, "user")) {
			User user = position.getUser();

			// Each position found must carry a user, since its email is read without a null check.
			// A user who appears in several positions is mailed once.
			if (!excludedEmails.contains(user.getEmail())) {
				SendMailSender.getInstance().send(user.getEmail(), subject, content, attachments);
				excludedEmails.add(user.getEmail());
			}
		}
	}

}
