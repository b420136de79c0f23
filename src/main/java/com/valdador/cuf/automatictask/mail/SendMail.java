/*
 * Sends templated HTML e-mails from a workflow tool call. execute loads the SMTP settings into the
 * static smtpConf map, then loads the process and its context. If requested, it also collects the
 * process documents as attachments, and it parses a JSON list of receivers. Placeholders of the
 * form @key@ in the template file and in the subject are filled from computed process and activity
 * data and from the process context. Each receiver entry is then resolved to addresses by a sendTo
 * method. All of them check one shared list of mailed addresses and end in sendMail, which reads
 * smtpConf, so execute must run before any send.
 */
package com.valdador.cuf.automatictask.mail;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityEntity;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.regex.Matcher;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

/**
 * All members are static, so the class keeps no per-instance state and is used only through
 * execute.
 */
public class SendMail {
        
	private static Logger logger = Logger.getLogger(SendMail.class);
    /**
     * Filled on each execute call and read by sendMail and its authenticator, so its contents are
     * those of the most recent execute.
     */
    private static Map<String, String> smtpConf = null; 
    
    /**
     * Entry point: each AppParameter's the_value is read through toString, so every parameter must
     * carry a non-null value. The json value must be a JSON array of receiver objects. The
     * template value is a file path, and attachments is parsed as a boolean flag.
     */
    public static void execute(AppParameter subject, AppParameter template, AppParameter json, 
    							AppParameter attachments, AppParameter processId) throws Exception
    {
    	//SMTP 
    	smtpConf = getSmtpConfiguration();
        String sSubject = subject.the_value.toString();
        String sTemplate = template.the_value.toString();
        String sJson = json.the_value.toString();
        // Boolean.valueOf returns true only for the text true, in any letter case. Any other text,
        // such as yes or 1, leaves attachments off.
        Boolean bAttachments = Boolean.valueOf(attachments.the_value.toString());
        
        //Pobranie procesu i jego kontekstu
        ProcessService processService = ServiceFactory.getProcessService();
        // The processDefinition relation is requested because the ROLE case needs the package and
        // definition ids of this process.
        com.valdador.pwfl.workflow.process.Process process = processService.getProcess(processId.the_value.toString(), new String[]{"processDefinition"});
        Map<String, Object> processContext = processService.getProcessContext(process.getProcessId());
        
        //Przygotowanie listy załączników z dokumentów dodanych do procesu (opcjonalnie)
        List<WfDocument> listAttachments = new ArrayList<>(); 
        // When the flag is false the list stays empty, which later makes sendMail build a
        // single-part HTML message instead of a multipart one.
        if(bAttachments)
        {
        	DocumentFinder documentFinder = FinderFactory.getDocumentFinder();
            listAttachments = documentFinder.getDocumentsFromProcess(process.getProcessId(), new String[0]);
        }
        
        //Lista adresatów wysyłki maila
        Collection<SendMailReceiver> collectionReceivers = null;
        try
        {
        	// The anonymous TypeReference keeps the generic element type, so Jackson builds
        	// SendMailReceiver objects rather than plain maps.
        	collectionReceivers = new ObjectMapper().readValue(sJson, new TypeReference<Collection<SendMailReceiver> >(){});
        }
        catch(IOException e)
        {
        	// The IOException is replaced by an unchecked exception carrying the raw JSON, so no
        	// mail is sent when the receiver list cannot be read.
        	throw new IllegalArgumentException("Błędna lista adresatów: " + sJson);
        }
        
        //Zastąpienie placeholderów w temacie i treści maila
        String sParsedContent = replaceExpressions(getHtmlFromTemplate(sTemplate), processContext, true);
        // The subject is filled without HTML escaping, because it is plain header text and not
        // part of the HTML body.
        String sParsedSubject = replaceExpressions(sSubject, processContext);
        
        //Lista adresów, na które już wysłano maila, aby w przypadku powtórzeń nie wysyłać wielu do tej samej osoby
        List<String> listMailsCompleted = new ArrayList<>(); 
        
        //Wysyłka
        for(SendMailReceiver receiver : collectionReceivers)
        {
            // Any receiver type without a case here is skipped silently. The same subject, body
            // and attachments go to every receiver, and one shared completed list makes an address
            // reached through several entries get a single mail.
            switch(receiver.getType())
            {
            	case  EMAIL:
            		sendToAddress(receiver.getValue(), sParsedSubject, sParsedContent, listAttachments, listMailsCompleted);
            		break;
                case USER:
                    sendToUser(receiver.getValue(), sParsedSubject, sParsedContent, listAttachments, listMailsCompleted);
                    break;
                case GROUP:
                    sendToGroup(receiver.getValue(), sParsedSubject, sParsedContent, listAttachments, listMailsCompleted);
                    break;
                case ROLE:
                    sendToRole(process.getProcessDefinition().getPackageId(), process.getProcessDefinition().getProcessDefinitionId(), receiver.getValue(), sParsedSubject, sParsedContent, listAttachments, listMailsCompleted);
                    break;
                case POSITION_BY_NAME:
                    sendToPositionByName(receiver.getValue(), sParsedSubject, sParsedContent, listAttachments, listMailsCompleted);
                    break;
                case POSITION_BY_SYMBOL:
                    sendToPositionBySymbol(receiver.getValue(), sParsedSubject, sParsedContent, listAttachments, listMailsCompleted);
                    break;
                case EXECUTOR:
                    sendToExecutor(process.getProcessId(), receiver.getValue(), sParsedSubject, sParsedContent, listAttachments, listMailsCompleted);
                    break;
                case OU_BY_NAME:
                    sendToOuByName(receiver.getValue(), sParsedSubject, sParsedContent, listAttachments, listMailsCompleted);
                    break;
                case OU_BY_SYMBOL:
                    sendToOuBySymbol(receiver.getValue(), sParsedSubject, sParsedContent, listAttachments, listMailsCompleted);
                    break;
                case VAR_EMAIL:
                    sendToEmailsInVariable(process.getProcessId(), receiver.getValue(), sParsedSubject, sParsedContent, listAttachments, listMailsCompleted);
                    break;
                case VAR_USER:
                    sendToUsersInVariable(process.getProcessId(), receiver.getValue(), sParsedSubject, sParsedContent, listAttachments, listMailsCompleted);
                    break;
            }
        }
    }
    
    /**
     * Reads eight mail settings from the Shark engine properties, each under the prefix
     * DefaultMailMessageHandler. A missing key is stored as null, because Properties.getProperty
     * returns null for absent keys.
     */
    private static Map<String, String> getSmtpConfiguration()
    {
        // This local map shadows the static field of the same name. The caller assigns the
        // returned map to that field.
        Map<String, String> smtpConf = new HashMap<>();
        String[] parameters =
        {
        	"SMTPMailServer",
            "SMTPPortNo",
            "SMTPAuth",
            "UseSTARTTLS",
            "UseSSL",
            "Email",
            "SMTPUser",
            "UserPassword"
        };
        
        for(String param : parameters)
        {
            smtpConf.put(param, Shark.getInstance().getProperties().getProperty("DefaultMailMessageHandler." + param));
        }
        
        return smtpConf;
    }
    
    /**
     * Reads the whole template file as UTF-8 text. Any IOException is turned into a
     * FileNotFoundException that names the path.
     */
    private static String getHtmlFromTemplate(String sTemplate) throws FileNotFoundException
    {
    	String htmlContent = null;
    	try 
    	{
    		try (Scanner scanner = new Scanner(new File(sTemplate), "UTF-8"))
    		{
    			// The \Z delimiter matches only at the end of input, so a single next call returns
    			// the full file content. An empty file makes next throw NoSuchElementException,
    			// which is not caught here.
    			htmlContent = scanner.useDelimiter("\\Z").next();
    		}
    	}
    	catch (IOException e) 
    	{
    		 throw new FileNotFoundException("Niepoprawna ścieżka do szablonu: " + sTemplate);
		}
        return htmlContent;
    }
     
    /**
     * Two-argument form used for the subject: it performs the same substitution as the
     * three-argument version without escaping values.
     */
    private static String replaceExpressions(String sData, Map<String, Object> mapProcessContext)
    {
    		return replaceExpressions(sData, mapProcessContext, false);
    }
    
    /**
     * Escapes the five characters that matter in HTML text and attribute values. Each input char
     * is handled once, so produced entities are never escaped again. Example: a<b & "c" becomes
     * a&lt;b &amp; &quot;c&quot;.
     */
    private static String escapeHtml(String sValue)
    {
        StringBuilder sb = new StringBuilder(sValue.length());
        for(char c : sValue.toCharArray())
        {
            switch(c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
     
    private static String replaceExpressions(String sData, Map<String, Object> mapProcessContext, boolean bHtml)
    {
    		ActivityFinder activityFinder = FinderFactory.getActivityFinder();
    		ActivityService activityService = ServiceFactory.getActivityService();
    		ProcessService processService = ServiceFactory.getProcessService();
    	
    		//Znajdź ostatnio ukończoną czynność - z czynności z processId
    		Activity activity = activityService.getActivity(mapProcessContext.get("ProccessId").toString(), mapProcessContext.get("ActivityId").toString(), new String[0]);
    		com.valdador.pwfl.workflow.process.Process process = processService.getProcess(mapProcessContext.get("ProccessId").toString(), new String[]{"processDefinition"});
    		List<Activity> listActivities = activityFinder.findByProcessId(process.getProcessId(), new String[0]);
    		Date processStartTime = null;
    		Date lastCompletedTime = null;
    		// Example of the selection: A COMPLETED at 10:00, then B RUNNING at 11:00, then C
    		// COMPLETED at 10:30. A is kept first, B is skipped because it is not completed, and C
    		// replaces A because 10:30 is after 10:00. If no activity is COMPLETED, activity stays
    		// the one named by the context's ActivityId.
    		for(Activity act : listActivities)
    		{
    			// Keeps the COMPLETED activity with the latest lastStateTime. processStartTime
    			// holds the earliest activity creation time, which feeds the processstart*
    			// placeholders. If there are no activities it stays null and the placeholders
    			// are left empty.
    			if(processStartTime == null || act.getCreatedTime().before(processStartTime))
    			{
    				processStartTime = act.getCreatedTime();
    			}
    			if(lastCompletedTime == null || act.getLastStateTime().after(lastCompletedTime))
    			{
    				if(act.getState().equals(ActivityState.COMPLETED)) {
    					lastCompletedTime = act.getLastStateTime();
    					activity = act;
    				}
    			}
    		}
    		//Uzupełnienie pewnych danych dotyczących procesu i czynności, ale tylko gdy są one potrzebne
    		//1. Nazwa i opis procesu
    		//2. Typ procesu
    		//3. Data i godzina rozpoczęcia procesu
    		//4. Nazwa czynności
    		//5. Data i godzina rozpoczęcia czynności
    		//6. Rzeczywiste nazwy użytkowników
    		//7. Wykonawcy czynności
    		//8. Linki do czynności
    		//9. Link do historii procesu
 
    		
    		Map<String, Object> mapExpressions = new HashMap<>();
    		
    		//Proces
    		mapExpressions.put("processname", process.getDescription());
    		// processname and processdescription both come from getDescription, so both
    		// placeholders produce the same text.
    		mapExpressions.put("processdescription", process.getDescription());
    		mapExpressions.put("processtype", process.getProcessDefinition().getProcessDefinitionId());
    		mapExpressions.put("processstarttime", processStartTime == null ? "" : new SimpleDateFormat("HH:mm").format(processStartTime));
    		mapExpressions.put("processstartday", processStartTime == null ? "" : new SimpleDateFormat("dd-MM-yyy").format(processStartTime));
    		
    		//Czynność
    		mapExpressions.put("activityname", activity.getName());
    		// Unlike the process start placeholders, these have no null check, so the chosen
    		// activity must have a creation time.
    		mapExpressions.put("activitystarttime", new SimpleDateFormat("HH:mm").format(activity.getCreatedTime()));
    		mapExpressions.put("activitystartday", new SimpleDateFormat("dd-MM-yyyy").format(activity.getCreatedTime()));
    		
    		//Mapy z warunkowym dodaniem odpowiednich danych
    		mapExpressions.putAll(getRealUsersName(sData, process.getProcessId()));
    		mapExpressions.putAll(getTaskUsers(sData, process.getProcessId()));
    		mapExpressions.putAll(getLinks(sData, process.getProcessId()));
    		mapExpressions.putAll(mapProcessContext);
    		

        //Zastąpienie placeholderów
       for(String str : mapExpressions.keySet())
       {
            Object oValue = mapExpressions.get(str);
            String sValue = oValue == null ? "" : oValue.toString();
            // Only substituted values are escaped, while the template's own markup is kept. A
            // context value such as a<b therefore shows as text in the mail rather than opening a
            // tag.
            if(bHtml)
            {
                sValue = escapeHtml(sValue);
            }
            // The key is placed into the regular expression as given, while quoteReplacement makes
            // $ and backslash in the value literal. Without it, a value like $5 would be read as a
            // group reference and the call would fail.
            sData = sData.replaceAll("@" + str + "@", Matcher.quoteReplacement(sValue));
       }
        return sData;
    }
    
    private static Map<String, String> getRealUsersName(String sData, String sProcessId)
    {
        ProcessService processService = ServiceFactory.getProcessService();
        UserService userService = ServiceFactory.getUserService();
        Map<String, Object> mapProcessContext = processService.getProcessContext(sProcessId);
        Map<String, String> mapRealUsersName = new HashMap<>();
        
     
       // The scan resumes at the closing @ of the previous tag. For example, in Hi
       // @realusername#owner@, beginIndex points just after the # and endIndex at the final @,
       // giving the variable name owner.
       for(int i = 0; sData.indexOf("@realusername#",i) != -1;)
        {
            int beginIndex = sData.indexOf("@realusername#", i) + "@realusername#".length();
            int endIndex = sData.indexOf("@", beginIndex);
            i = endIndex;
            String sProcessVariable = sData.substring(beginIndex,endIndex);
            
          
                try
                {
                    // A missing variable makes get return null, and the resulting
                    // NullPointerException is caught by the outer handler, which stores a marker
                    // text naming the variable.
                    String sUserName = mapProcessContext.get(sProcessVariable).toString();
                    // An empty user name adds no entry, so that tag is left unreplaced in the
                    // text.
                    if(sUserName.length() > 0)
                    {
                        try
                        {
                            // If the user service returns null, calling getFullName throws, and
                            // the inner handler stores a user-not-found marker instead.
                            String sUserFullName = userService.getUser(sUserName, new String[0]).getFullName();
                            mapRealUsersName.put("realusername#" + sProcessVariable, sUserFullName);
                        }
                        catch(NullPointerException npe)
                        {
                            mapRealUsersName.put("realusername#" + sProcessVariable, "@użytkownik nie istnieje!@");
                        }
                    }
                }
                catch(NullPointerException npe)
                {
                    mapRealUsersName.put("realusername#" + sProcessVariable, "@realusername#" + sProcessVariable + ": (brak zmiennej w procesie)@");
                }
        }
        return mapRealUsersName;   
    }
    
    private static Map<String, String> getTaskUsers(String sData, String sProcessId)
    {
        ActivityFinder activityFinder = FinderFactory.getActivityFinder();
        ActivityService activityService = SpringContext.getBean(ActivityService.class);
        UserService userService = ServiceFactory.getUserService();
        List<Activity> listActivity = activityFinder.findByProcessId(sProcessId, new String[0]);
        Map<String, String> mapTaskUsers = new HashMap<>();

        for(int i = 0; sData.indexOf("@taskuser#",i) != -1;)
        {
            int beginIndex = sData.indexOf("@taskuser#", i) + "@taskuser#".length();
            int endIndex = sData.indexOf("@", beginIndex);
            i = endIndex;
            String sActivityDefId = sData.substring(beginIndex,endIndex);
            
          
                String sActivityId = null;
                // Only the first match in the finder's order is used. When an activity definition
                // ran several times, the order of findByProcessId decides which instance counts.
                for(Activity activityIterated : listActivity ) {
                	if(activityIterated.getActivityDefinitionId().equals(sActivityDefId)) {
                		sActivityId = activityIterated.getActivityId();
                		break;
                	}
                }
                User user = null;
                if(sActivityId != null)
                {
                    // The cast to ActivityEntity is needed because getResourceId is read from the
                    // entity and not from the Activity interface used elsewhere.
                    ActivityEntity activity = (ActivityEntity) activityService.getActivity(sProcessId, sActivityId, new String[0]);
                    if(activity != null && activity.getResourceId() != null)
                    {
                        user = userService.getUser(activity.getResourceId(), new String[0]);
                    }
                }
                mapTaskUsers.put("taskuser#" + sActivityDefId, user != null ? user.getFullName() : "");
 
        }
        return mapTaskUsers;
        
    }
    
    private static Map<String,String> getLinks(String sData, String sProcessId)
    {
        ActivityFinder activityFinder = FinderFactory.getActivityFinder();
        List<Activity> listActivity = activityFinder.findByProcessId(sProcessId, new String[0]);
        Map<String, String> mapLinks = new HashMap<>();
        
        String sHttpLink = Shark.getInstance().getProperties().getProperty("HTTPLink");
        
      
       for(int i = 0; sData.indexOf("@link#",i) != -1;)
        {
            int beginIndex = sData.indexOf("@link#", i) + "@link#".length();
            int endIndex = sData.indexOf("@", beginIndex);
            i = endIndex;
            String sActivityDefId = sData.substring(beginIndex,endIndex);
            String sActivityId = null;
            
            
            
            // As in getTaskUsers, the first activity whose definition id matches supplies the
            // activity id for the link.
            for(Activity activityIterated : listActivity ) {
            	if(activityIterated.getActivityDefinitionId().equals(sActivityDefId)) {
            		sActivityId = activityIterated.getActivityId();
            		break;
            	}	
            }
            mapLinks.put("link#" + sActivityDefId, sHttpLink + "/ShowDetailHistory.do?histActivityId=" + sActivityId + "&ProcessId=" + sProcessId);
           
        }
           // Added outside the loop, so the history link is present even when the text contains no
           // link tags.
           String sHistoryLink = sHttpLink + "/ShowProcessHistory.do?ProcessId=" + sProcessId;
           mapLinks.put("historylink", sHistoryLink);
           return mapLinks;
        
    }
    
    /**
     * Sends to the e-mail of one user looked up by user name. The completed list compares
     * addresses with equals, so addresses that differ only in letter case count as different.
     */
    private static void sendToUser(String sUserName, String sSubject, String sContent, List<WfDocument> listAttachments, List<String> listMailsCompleted)
    {
        UserService userService = ServiceFactory.getUserService();
        User user = userService.getUser(sUserName, new String[0]);
        if(!listMailsCompleted.contains(user.getEmail()))
        {
        	sendMail(user.getEmail(), sSubject, sContent, listAttachments);
        	listMailsCompleted.add(user.getEmail());
        }
        
    }
    
    private static void sendToGroup(String sGroupName, String sSubject, String sContent, List<WfDocument> listAttachments, List<String> listMailsCompleted)
    {
        UserService userService = ServiceFactory.getUserService();
        // The users relation is requested so that the group is returned with its members loaded
        // for this loop.
        for(User user : userService.getGroup(sGroupName, new String[]{"users"}).getUsers())
        {
        	if(!listMailsCompleted.contains(user.getEmail()))
            {
            	sendMail(user.getEmail(), sSubject, sContent, listAttachments);
            	listMailsCompleted.add(user.getEmail());
            }
        }
    }
    
    private static void sendToRole(String sPackageId, String sProcessDefId,String  sRoleId, String sSubject, String sContent, List<WfDocument> listAttachments, List<String> listMailsCompleted)
    {
    	RoleService roleService = ServiceFactory.getRoleService();
        UserFinder userFinder = FinderFactory.getUserFinder();
        // The role is resolved within the package and process definition of the current process.
        // Every user returned by the finder is then tested for membership by the role's id.
        Role role = roleService.getRole(sPackageId, sProcessDefId, sRoleId);
        for(User user : userFinder.getAll(new String[0]))
        {
        	if(roleService.doesUserHasRole(user.getUserName(), role.getId()))
        	{
        		if(!listMailsCompleted.contains(user.getEmail())) 
                {
                	sendMail(user.getEmail(), sSubject, sContent, listAttachments);
                	listMailsCompleted.add(user.getEmail());
                }
        	}
        }
    }
    
    private static void sendToPositionByName(String sPositionName, String sSubject, String sContent, List<WfDocument> listAttachments, List<String> listMailsCompleted)
    {
        PositionFinder positionFinder = FinderFactory.getPositionFinder();
        // A name may match several positions, and each one is mailed through sendToPosition. The
        // user relation is loaded so that getUser needs no further lookup.
        for(Position position : positionFinder.findByName(sPositionName, new String[]{"user"}))
        {
        	sendToPosition(position, sSubject, sContent, listAttachments, listMailsCompleted);
        }
        
    }
    
    private static void sendToPositionBySymbol(String sPositionSymbol, String sSubject, String sContent, List<WfDocument> listAttachments, List<String> listMailsCompleted)
    {
        PositionFinder positionFinder = FinderFactory.getPositionFinder();
        // A symbol is looked up as a single position, so at most one position holder is mailed.
        Position position = positionFinder.findBySymbol(sPositionSymbol, new String[]{"user"});
        sendToPosition(position, sSubject, sContent, listAttachments, listMailsCompleted);
        
    }
    
    /**
     * Shared by both position lookups: the position's user address is mailed unless the shared
     * list already contains it.
     */
    private static void sendToPosition(Position position, String sSubject, String sContent, List<WfDocument> listAttachments, List<String> listMailsCompleted)
    {
    	    User user = position.getUser();
        	
            if(!listMailsCompleted.contains(user.getEmail()))
            {
            	sendMail(user.getEmail(), sSubject, sContent, listAttachments);
            	listMailsCompleted.add(user.getEmail());
            }
        
    }
    
    /**
     * Mails the resource of the first activity of the process whose definition id equals the
     * receiver value. It returns without sending when no such activity exists, when the activity
     * has no resource, or when the user cannot be found.
     */
    private static void sendToExecutor(String sProcessId, String sActivityDefId, String sSubject, String sContent, List<WfDocument> listAttachments, List<String> listMailsCompleted)
    {
    	ActivityFinder activityFinder = FinderFactory.getActivityFinder();
        List<Activity> listActivity = activityFinder.findByProcessId(sProcessId, new String[0]);
    	
        String sActivityId = null;
        for(Activity activity : listActivity ) {
        	if(activity.getActivityDefinitionId().equals(sActivityDefId)) {
        		sActivityId = activity.getActivityId();
        		break;
        	}	
        }
        
        if(sActivityId == null)
        {
        	return;
        }
        ActivityService activityService = SpringContext.getBean(ActivityService.class);
        ActivityEntity activity = (ActivityEntity) activityService.getActivity(sProcessId, sActivityId, new String[0]);
        if(activity == null || activity.getResourceId() == null)
        {
        	return;
        }
        
        UserService userService = ServiceFactory.getUserService();
        
        User user = userService.getUser(activity.getResourceId(), new String[0]);
        if(user != null && !listMailsCompleted.contains(user.getEmail())) 
        {
        	sendMail(user.getEmail(), sSubject, sContent, listAttachments);
        	listMailsCompleted.add(user.getEmail());
        }
    }
    
    /**
     * A unit name may match several organizational units, and each one is passed to sendToOu in
     * turn.
     */
    private static void sendToOuByName(String sUnitName, String sSubject, String sContent, List<WfDocument> listAttachments, List<String> listMailsCompleted)
    {
        OrganizationalUnitFinder ouFinder = FinderFactory.getOrganizationalUnitFinder();
        for(OrganizationalUnit ou : ouFinder.findByName(sUnitName, new String[0]))
        {
            sendToOu(ou, sSubject, sContent, listAttachments, listMailsCompleted);
        }
    }
    
    private static void sendToOuBySymbol(String sUnitSymbol, String sSubject, String sContent, List<WfDocument> listAttachments, List<String> listMailsCompleted)
    {
       StructureService structureService = ServiceFactory.getStructureService();
       // Here the receiver value is passed to getOrganizationalUnit as the unit key. The lookup
       // gives one unit, unlike the name search.
       OrganizationalUnit organizationalUnit = structureService.getOrganizationalUnit(sUnitSymbol, new String[0]);
       
       sendToOu(organizationalUnit, sSubject, sContent, listAttachments, listMailsCompleted);
    }
    
    /**
     * Scans every position with its unit and user loaded and mails the holders of positions whose
     * unit equals the given one. Matching relies on OrganizationalUnit.equals, and positions
     * without a user are skipped.
     */
    private static void sendToOu(OrganizationalUnit organizationalUnit, String sSubject, String sContent, List<WfDocument> listAttachments, List<String> listMailsCompleted)
    {
    	PositionFinder positionFinder = FinderFactory.getPositionFinder();
        for(Position position : positionFinder.getAll(new String[]{"organizationalUnit", "user"}))
        {
        	if(position.getOrganizationalUnit().equals(organizationalUnit)) 
        	{
        		  User user = position.getUser();
            	
                  if(user != null && !listMailsCompleted.contains(user.getEmail())) 
                  {
                  	sendMail(user.getEmail(), sSubject, sContent, listAttachments);
                  	listMailsCompleted.add(user.getEmail());
                  }
        	}
            
        }
    }
    
    /**
     * The variable holds addresses separated by semicolons. The entries are used as written,
     * without trimming, and the named variable must exist in the context, since toString is called
     * on it.
     */
    private static void sendToEmailsInVariable(String sProcessId, String sVariableId, String sSubject, String sContent, List<WfDocument> listAttachments, List<String> listMailsCompleted)
    {           
        ProcessService processService = ServiceFactory.getProcessService();
        Map<String,Object> processContext = processService.getProcessContext(sProcessId);
        
        String[] receivers = processContext.get(sVariableId).toString().split(";");
        
        for(String sAddress : receivers)
        {
        	// An entry passes when it has an @ followed by at least one character. For example,
        	// a@b splits into two parts and passes. a@ splits into one part, because trailing
        	// empty strings are dropped, and is only logged.
        	if(sAddress.split("@").length > 1) 
        	{
        		if(!listMailsCompleted.contains(sAddress)) 
                {
                	sendMail(sAddress, sSubject, sContent, listAttachments);
                	listMailsCompleted.add(sAddress);
                }
        	}
        	else 
        	{
        		logger.error("Niepoprawny adres email");
        	}
        }  
    }
    
    private static void sendToUsersInVariable(String sProcessId, String sVariableId, String sSubject, String sContent, List<WfDocument> listAttachments, List<String> listMailsCompleted)
    {   
        ProcessService processService = ServiceFactory.getProcessService();
        UserService userService = ServiceFactory.getUserService();
        Map<String,Object> processContext = processService.getProcessContext(sProcessId);
        
        // The variable holds user names separated by ';'. Each name is trimmed before the
        // lookup.
        String[] receivers = processContext.get(sVariableId).toString().split(";");
        for(String sUserName : receivers)
        {
        	User user = userService.getUser(sUserName.trim(), new String[0]);
        	if(!listMailsCompleted.contains(user.getEmail())) 
            {
            	sendMail(user.getEmail(), sSubject, sContent, listAttachments);
            	listMailsCompleted.add(user.getEmail());
            }
        }  
    }
    
    private static void sendToAddress(String sAddress, String sSubject, String sContent, List<WfDocument> listAttachments, List<String> listMailsCompleted)
    {
    	// Same check as for variable entries: x@y passes, while xy and x@ are logged as invalid
    	// and skipped.
    	if(sAddress.split("@").length > 1) 
    	{
    		if(!listMailsCompleted.contains(sAddress)) 
            {
            	sendMail(sAddress, sSubject, sContent, listAttachments);
            	listMailsCompleted.add(sAddress);
            }
    	}
    	else 
    	{
    		logger.error("Niepoprawny adres email");
    	}
    }
    
    /**
     * Builds and sends one message to a single address using the settings in smtpConf. A
     * MessagingException is only logged, so the caller still records the address as done and
     * continues with the remaining receivers.
     */
    private static void sendMail(String sReceiverAddress, String sSubject, String sContent, List<WfDocument> listAttachments)
    {
    	// The SMTP keys are written into the JVM system properties object, which is then handed to
    	// the session. Each of these five settings must be configured, because
    	// Properties.setProperty rejects a null value.
    	Properties properties = System.getProperties();
        properties.setProperty("mail.smtp.host", smtpConf.get("SMTPMailServer"));
        properties.setProperty("mail.smtp.port", smtpConf.get("SMTPPortNo"));
        properties.setProperty("mail.smtp.auth", smtpConf.get("SMTPAuth"));
        properties.setProperty("mail.smtp.starttls.enable", smtpConf.get("UseSTARTTLS"));
        properties.setProperty("mail.smtp.ssl.enable", smtpConf.get("UseSSL"));
        
         // A new session is created for each message. The authenticator supplies SMTPUser and
         // UserPassword from smtpConf when the server asks for credentials.
         Session session = Session.getInstance(properties,
                            new Authenticator() {
                                    protected PasswordAuthentication getPasswordAuthentication() {
                                        return new PasswordAuthentication(smtpConf.get("SMTPUser"), smtpConf.get("UserPassword"));
                                }
                            });
        
        
        try {
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(smtpConf.get("Email")));
            // addRecipients with a String parses it as an address list, so one value can name
            // several comma-separated recipients.
            message.addRecipients(Message.RecipientType.TO, sReceiverAddress);
            
            message.setSubject(sSubject);
            
            //Jeżeli są załączniki
            if(!listAttachments.isEmpty()) 
            {
            	//Przygotowanie multiparta
            	Multipart multipart = new MimeMultipart( );
            	//Ustawienie contentu
            	 BodyPart messageBodyPart = new MimeBodyPart();
            	 // The HTML body is the first part, so mail clients show it as the message text
            	 // and the following parts as attachments.
            	 messageBodyPart.setContent(sContent,  "text/html; charset=utf-8");
            	 multipart.addBodyPart(messageBodyPart);
            	 //dodanie załączników
            	 for(WfDocument attachment : listAttachments) 
	             {
            		 // Each document is read from its full file path when the message is sent. It
            		 // is attached under its stored file name rather than the name on disk.
            		 DataSource dataSource = new FileDataSource(attachment.getFile().getFullPath());
            		 messageBodyPart = new MimeBodyPart();
		             messageBodyPart.setDataHandler(new DataHandler(dataSource));
		             messageBodyPart.setFileName(attachment.getFile().getFileName());
		             multipart.addBodyPart(messageBodyPart);
             }
            	 message.setContent(multipart);
            }
            else 
            {
            	message.setContent(sContent, "text/html; charset=utf-8");
            }
			
            // Transport.send opens a connection with the session settings, sends the message and
            // closes the connection. A failure is reported as a MessagingException and handled by
            // the catch below.
            Transport.send(message);
            logger.debug("Wysłano wiadomość email na adres " + sReceiverAddress);
        }
        catch (MessagingException e) 
        {
            logger.error("Błąd podczas tworzenia wiadomości do wysłania");
        }
    }
    
}
