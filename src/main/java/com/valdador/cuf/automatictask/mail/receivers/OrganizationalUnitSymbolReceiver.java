/*
 * Mails the users of all positions that belong to the one organizational unit found by the symbol
 * receiverId. The unit is fetched once; then every position is loaded and kept only when its unit
 * equals that one.
 */
package com.valdador.cuf.automatictask.mail.receivers;

import com.valdador.cuf.automatictask.mail.ReceiverTypes;
import com.valdador.cuf.automatictask.mail.SendMailSender;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.List;

import javax.mail.MessagingException;

import org.springframework.stereotype.Component;

@Component
public class OrganizationalUnitSymbolReceiver implements Receiver {

	private String organizationalUnitSymbol;

	@Override
	public ReceiverTypes getType() {
		return ReceiverTypes.OU_BY_SYMBOL;
	}

	@Override
	public void send(String receiverId, String subject, String content, List<WfDocument> attachments,
			List<String> excludedEmails, String processId) throws MessagingException {
		organizationalUnitSymbol = receiverId;

		PositionFinder positionFinder = FinderFactory.getPositionFinder();
		StructureService structureService = ServiceFactory.getStructureService();

		OrganizationalUnit organizationalUnit = structureService.getOrganizationalUnit(organizationalUnitSymbol);

		// A single pass over all positions, relying on OrganizationalUnit.equals to match the unit
		// loaded above.
		for (Position position : positionFinder.getAll("organizationalUnit", "user")) {
			if (position.getOrganizationalUnit().equals(organizationalUnit)) {

				User user = position.getUser();

				// Positions with no user are skipped, and addresses already mailed in this run are
				// not mailed again.
				if (user != null && !excludedEmails.contains(user.getEmail())) {
					SendMailSender.getInstance().send(user.getEmail(), subject, content, attachments);
					excludedEmails.add(user.getEmail());
				}
			}
		}
	}

}
