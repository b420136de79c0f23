/*
 * Mails every user who holds the process role receiverId, resolving that role within the package
 * and process definition of the given process.
 */
package com.valdador.cuf.automatictask.mail.receivers;

import com.valdador.cuf.automatictask.mail.ReceiverTypes;
import com.valdador.cuf.automatictask.mail.SendMailSender;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.List;

import javax.mail.MessagingException;

import org.springframework.stereotype.Component;

@Component
public class RoleReceiver implements Receiver {

	private String roleId;

	@Override
	public ReceiverTypes getType() {
		return ReceiverTypes.ROLE;
	}

	@Override
	public void send(String receiverId, String subject, String content, List<WfDocument> attachments,
			List<String> excludedEmails, String processId) throws MessagingException {

		roleId = receiverId;
		ProcessService processService = ServiceFactory.getProcessService();
		// The process is loaded with "processDefinition" passed in, and its definition supplies
		// the package id and process definition id that scope the role lookup.
		com.valdador.pwfl.workflow.process.Process process = processService.getProcess(processId, "processDefinition");
		String packageId = process.getProcessDefinition().getPackageId();
		String processDefId = process.getProcessDefinition().getProcessDefinitionId();
		RoleService roleService = ServiceFactory.getRoleService();
		UserFinder userFinder = FinderFactory.getUserFinder();

		// The role must exist, because its id is read directly in the loop below.
		Role role = roleService.getRole(packageId, processDefId, roleId);

		// Every user in the system is checked with doesUserHasRole, one call per user; e.g. 500
		// users mean 500 checks even if only two hold the role. Users already mailed are skipped.
		for (User user : userFinder.getAll()) {
			if (roleService.doesUserHasRole(user.getUserName(), role.getId())
					&& !excludedEmails.contains(user.getEmail())) {
				SendMailSender.getInstance().send(user.getEmail(), subject, content, attachments);
				excludedEmails.add(user.getEmail());
			}

		}
	}

}
