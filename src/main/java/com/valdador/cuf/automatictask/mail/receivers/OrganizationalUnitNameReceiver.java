/*
 * Mails the users holding positions in every organizational unit whose name equals receiverId,
 * skipping excluded addresses. Several units may share a name, so each match is handled in turn.
 */
package com.valdador.cuf.automatictask.mail.receivers;

import com.valdador.cuf.automatictask.mail.ReceiverTypes;
import com.valdador.cuf.automatictask.mail.SendMailSender;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.FinderFactory;

import java.util.List;

import javax.mail.MessagingException;

import org.springframework.stereotype.Component;

@Component
public class OrganizationalUnitNameReceiver implements Receiver {

	private String organizationalUnitName;

	@Override
	public ReceiverTypes getType() {
		return ReceiverTypes.OU_BY_NAME;
	}

	@Override
	public void send(String receiverId, String subject, String content, List<WfDocument> attachments,
			List<String> excludedEmails, String processId) throws MessagingException {
		organizationalUnitName = receiverId;

		OrganizationalUnitFinder ouFinder = FinderFactory.getOrganizationalUnitFinder();
		PositionFinder positionFinder = FinderFactory.getPositionFinder();

		for (OrganizationalUnit ou : ouFinder.findByName(organizationalUnitName)) {
			// The full position list is fetched again for each matching unit and filtered with
			// equals on the unit. For example, two units with the same name and 40 positions mean
			// two getAll calls and 80 comparisons.
			for (Position position : positionFinder.getAll("organizationalUnit", "user")) {
				if (position.getOrganizationalUnit().equals(ou)) {

					User user = position.getUser();

					// Vacant positions have no user and are skipped. A user holding several
					// positions in the unit is mailed once, because the address is recorded after
					// the first send.
					if (user != null && !excludedEmails.contains(user.getEmail())) {
						SendMailSender.getInstance().send(user.getEmail(), subject, content, attachments);
						excludedEmails.add(user.getEmail());
					}
				}
			}
		}
	}
}
