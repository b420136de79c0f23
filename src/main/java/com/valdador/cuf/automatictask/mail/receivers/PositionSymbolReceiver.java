/*
 * Mails the user holding the single position found by the symbol receiverId, unless that address
 * was already mailed in this run.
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
public class PositionSymbolReceiver implements Receiver {

	private String positionSymbol;

	@Override
	public ReceiverTypes getType() {
		return ReceiverTypes.POSITION_BY_SYMBOL;
	}

	@Override
	public void send(String receiverId, String subject, String content, List<WfDocument> attachments,
			List<String> excludedEmails, String processId) throws MessagingException {
		positionSymbol = receiverId;

		PositionFinder positionFinder = FinderFactory.getPositionFinder();

		// findBySymbol yields one position, and both it and its user are read directly, so the
		// symbol must name an occupied position.
		Position position = positionFinder.findBySymbol(positionSymbol, "user");

		User user = position.getUser();

		// Adding the address after sending lets later receivers that share the same excludedEmails
		// list skip it.
		if (!excludedEmails.contains(user.getEmail())) {
			SendMailSender.getInstance().send(user.getEmail(), subject, content, attachments);
			excludedEmails.add(user.getEmail());
		}
	}
}
