/*
 * Emails a notice about an outgoing-correspondence process to the logins listed in its context. It
 * builds the SMTP settings from the workflow engine's properties and reads the process context and
 * name. It collects the paths of all documents attached to the process and fills a named mail
 * template with values from the context. The same message, with attachments when there are any, is
 * then sent separately to each recipient. Failures during setup are logged and end the call before
 * any mail goes out.
 */
package com.talrarex.util.extension.procesKorespondencjiWychodzacej;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocumentTemplateTable;
import com.valdador.cuf.mail.MailConfiguration;
import com.valdador.cuf.mail.MailSender;
import com.valdador.cuf.mail.TemplateMailContent;
import com.valdador.cuf.util.CufComponentFactory;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Wyslanie_wiadomosci_email_pkw {
	public static Logger log = LoggerFactory.getLogger(Wyslanie_wiadomosci_email_pkw.class);

	public static void execute(AppParameter proccessid) {
		log.debug("************************* Wyslanie_wiadomosci_email() ********************");
		try{
			MailSender sender = CufComponentFactory.getMailSender();
			
			MailConfiguration mc = new MailConfiguration();
			
	        mc.setHost(Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.SMTPMailServer"));
	        mc.setSmtpPort(Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.SMTPPortNo"));
	        // parseBoolean gives true only for the text true in any letter case, so a missing or
	        // other value turns authentication off.
	        mc.setSmtpAuthEnabled(Boolean.parseBoolean(Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.SMTPAuth")));
	        mc.setSourceMail(Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.Email"));
	        
	        mc.setUser(Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.SMTPUser"));
	        mc.setPassword(Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler.UserPassword"));
	        
	        ProcessService processService = ServiceFactory.getProcessService();
	        Map<String, Object> context = processService.getProcessContext(proccessid.the_value.toString());
	        
	        String usersForEmails = context.get("osoba_informowana_login").toString();
	        // Recipient logins are separated by semicolons, e.g. jan;ewa gives two recipients.
	        String arrayOfUsers[] = usersForEmails.split(";");
	        
	        UserService userService = ServiceFactory.getUserService();
	        com.valdador.pwfl.workflow.process.Process p = processService.getProcess(proccessid.the_value.toString());
			// The text process_name_mask in the process name is replaced by the process
			// description.
			String processname = p.getName().replace("process_name_mask", p.getDescription());
			DocumentFinder documentFinder = FinderFactory.getDocumentFinder();
			List<WfDocument> docs = documentFinder.getDocumentsFromProcess(proccessid.the_value.toString());
	        List<String> attachments = new ArrayList<String>();
	        for(int i=0; i<docs.size(); i++){
	        	attachments.add(docs.get(i).getFile().getFullPath());
	        }
			
	        DBManagement dbm = new DBManagement();
	        // The template is found by its exact name in the database, and its path is given to
	        // the mail content.
	        DocumentTemplateTable emailTemplate = dbm.getDocumentTemplateByName("Powiadomienie - proces korespondencji wychodzącej");
	        
			Map<String,String> vars = new HashMap<String,String>();
			
			vars.put("processname",processname);
			vars.put("identyfikator_dokumentu", context.get("identyfikator_dokumentu").toString());
			// The sender is stored as a login and shown in the mail as that user's full name.
			vars.put("nadawca", userService.getUser(context.get("nadawca").toString()).getFullName());
			vars.put("nazwa_firmy_odbiorcy", context.get("nazwa_firmy_odbiorcy").toString());
			vars.put("przedmiot_korespondencj", context.get("przedmiot_korespondencj").toString());
	        
	        // One content object serves every recipient; only the address list differs per send.
	        TemplateMailContent tmc = new TemplateMailContent();
	        tmc.setSubject("Plus Workflow - powiadomienie o korespondencji wychodzącej");
	        tmc.setTemplatePath(emailTemplate.getTemplatePath());
	        tmc.setVariables(vars);
	        if(attachments.size() > 0){
	        	tmc.setAttachments(attachments);
	        }

	        for(int i=0; i<arrayOfUsers.length; i++){
	        	try{
	        	User u = userService.getUser(arrayOfUsers[i]);
	        	String email = u.getEmail();
				// Users with an empty email are skipped. A null email or an unknown user throws,
				// which is logged and the loop goes on with the next recipient.
				if(email.compareTo("") != 0)		        	
					sender.send(mc, tmc, Arrays.asList(email));
	        	}catch(Exception ex){
	        		log.error(ex.getMessage(), ex);
	        	}
	        }
		}catch(Exception ex){
			log.error(ex.getMessage(), ex);
		}
	}

}
