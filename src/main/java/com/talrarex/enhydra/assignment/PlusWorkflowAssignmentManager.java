/*
 * Decides which user names a workflow activity is assigned to, and notifies them. configure must
 * run first: it fills the fallback user list from the EmptyTaskUserName property and registers the
 * two resolvers in the order they are tried. getAssignments looks up the performer's role,
 * resolves users inside a Spring transaction, replaces inactive users with their redirections,
 * adds stored delegates, and returns the names without duplicates. When nothing resolves, or an
 * Exception occurs, the configured fallback users (or "admin") are returned. In the finally block,
 * any list that was set is passed to sendNotifications.
 */
package com.talrarex.enhydra.assignment;

import com.talrarex.database.DBManagement;
import com.talrarex.database.UserDelegationsTable;
import com.talrarex.enhydra.assignment.resolver.AssignmentResolver;
import com.talrarex.enhydra.assignment.resolver.DefaultAssignmentResolver;
import com.talrarex.enhydra.assignment.resolver.ExtendedAttributeAssignmentResolver;
import com.talrarex.util.Notifications;
import com.talrarex.util.Tools;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.transaction.ExtendedSharkTransaction;
import com.valdador.pwfl.transaction.support.SharkTransactionInternalUtils;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.ActivityRedirectionService;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.DelegatedActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.assignment.AssignmentManager;
import org.enhydra.shark.api.internal.assignment.PerformerData;
import org.enhydra.shark.api.internal.working.CallbackUtilities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Possible properties for task assignment configuration:<br/>
 * <ul>
 *   <li><code>EmptyTaskUserName</code> - Semicolon separated list of users the task is assigned to if task 
 *   assignment cannot be resolved with any assignment resolver.</li>
 * </ul>  
 *
 */
public class PlusWorkflowAssignmentManager implements AssignmentManager {

    /**
     * Context property of the Shark transaction. When it holds text, sendNotifications notifies
     * only that single user instead of the assignees.
     */
    public static final String NEW_NOTIFICATION_USER_PROPERTY = "newUserForNotification";
    /**
     * Example for configure: the value "\"u1; ;u2\"" loses its quotes, is split on ';' into "u1",
     * " " and "u2", and the blank entry is skipped, giving [u1, u2].
     */
    public static final String EMPTY_TASK_USER_PROPERTY = "EmptyTaskUserName";

    private final Logger logger = LoggerFactory.getLogger(getClass());
    
    /**
     * Filled only by configure. Afterwards it is read by defaultUsers and the log messages.
     */
    private List<String> emptyTaskUsers = new ArrayList<String>();

    /**
     * Tried in list order. The first resolver that returns a non-null list wins.
     */
    private final List<AssignmentResolver> assignmentResolvers = new ArrayList<AssignmentResolver>();
    
    public PlusWorkflowAssignmentManager() {
    }

    public void configure(CallbackUtilities callbackUtilities) throws RootException {

        // If the property is absent, the fallback list is just "admin".
        String property = callbackUtilities.getProperty(EMPTY_TASK_USER_PROPERTY, "admin");
        // remove quotation mark
        String regex = "[\"]";
        // Removes every double quote anywhere in the value, not only at the ends.
        property = property.replaceAll(regex, "");

        String[] spl = property.split(";");
        for (String string : spl) {
            // Skips empty and whitespace-only entries, such as those produced by ";;" or a
            // trailing ';'.
            if (!StringUtils.hasText(string))
                continue;
            emptyTaskUsers.add(string.trim());
        }
        
        // Added before the default resolver, so it is consulted first. Each call of configure
        // appends another pair of resolvers and more fallback names.
        assignmentResolvers.add(new ExtendedAttributeAssignmentResolver());
        assignmentResolvers.add(new DefaultAssignmentResolver());
    }

    /**
     * Of the parameters, only t, procId, actId and xpdlParticipant are read. The result is never
     * empty or null: either resolved names or defaultUsers. Only an Error escapes.
     */
    public List getAssignments(
            SharkTransaction t,
            String engineName,
            String procId,
            String actId,
            List userIds,
            List responsibleIds,
            String processRequesterId,
            PerformerData xpdlParticipant,
            List xpdlResponsibleParticipants)	throws RootException {

        List<String> assignments = null;
        try {
            assignments = resolveAssignmentsInTransaction(createAssignmentContext(t, procId, actId, xpdlParticipant));

            // This test covers two cases: null, when a joined transaction swallowed a resolver
            // failure, and an empty list returned by the resolvers.
            if (CollectionUtils.isEmpty(assignments)) { 
                logger.info("Activity [{}] assignment could not be resolved. Assigning to default users [{}]", actId , emptyTaskUsers);
                assignments = defaultUsers();
            }
            
            return assignments;
        } catch (Exception e) {
            // The exception is the last element of the argument array, so SLF4J logs it as the
            // throwable with its stack trace.
            logger.error("Could not get activity [{}] assignment because of exception. Assigning to default users [{}]", new Object[]{actId, emptyTaskUsers, e});
            assignments = defaultUsers();
            return assignments;
        } catch (Error e) {
            logger.error("Activity [{}] assignment could not be finished. Fatal error occured. Activity acceptance will be rolled back", actId, e);
            // Errors are not turned into fallback users. They propagate to the engine after
            // logging.
            throw e;
        } finally {
            // Skipped when an Error struck before any list was assigned.
            if (assignments != null) {
                if (logger.isInfoEnabled()) {
                    logger.info("Notifying assigned users [{}]", StringUtils.collectionToCommaDelimitedString(assignments));
                }
                // Notification failures are only logged. An exception thrown from this finally
                // block would otherwise replace the return value or the propagating Error.
                try {
                    sendNotifications(t, procId, actId, assignments);
                } catch (Exception e) {
                    logger.error("Could not send notifications to assigned users", e);
                }
            }
        }
    }

    private AssignmentContext createAssignmentContext(SharkTransaction transaction, String processId, String activityId, PerformerData performer) throws Exception {
        // Any exception from the role lookup reaches getAssignments' catch and leads to the
        // fallback users.
        Role role = ServiceFactory.getRoleService().getRole(performer.pkgId, performer.pDefId, performer.participantIdOrExpression);
        return new AssignmentContext(transaction, processId, activityId, role);
    }
    
    private List<String> resolveAssignmentsInTransaction(final AssignmentContext context) {
        
        // The bean named "transactionManager" is fetched anew on every call.
        PlatformTransactionManager transactionManager = SpringContext.getInstance()
                .getBean("transactionManager", PlatformTransactionManager.class);
        
        // Default propagation, so this joins an already active Spring transaction or starts one. A
        // RuntimeException from the resolvers rolls back a transaction started here; in a joined
        // transaction it is logged and null is returned, so the outer transaction can still commit.
        TransactionTemplate transactionTemplate = new TransactionTemplate(transactionManager);
        
        return transactionTemplate.execute(new TransactionCallback<List<String>>() {
            @Override
            public List<String> doInTransaction(TransactionStatus status) {
                // In a transaction started here, the exception is left to propagate, so
                // TransactionTemplate rolls back and rethrows it. getAssignments then catches it
                // and uses the fallback users.
                if (status.isNewTransaction()) {
                    return resolveAssignments(context);
                }
                try {
                    return resolveAssignments(context);
                } catch (RuntimeException e) {
                    logger.error("Could not resolve assignments for [" + context + "] in the active transaction", e);
                    return null;
                }
            }
        });
    }
    
    /**
     * Throws IllegalStateException when every resolver returns null. An empty list from a resolver
     * is a valid answer and yields an empty result, which getAssignments replaces with the
     * fallback users.
     */
    @SuppressWarnings("unchecked")
    protected List<String> resolveAssignments(AssignmentContext context) {

        logger.info("Resolving assignments started: {}", context);

        List<User> assignments = null;
        // get assignments from resolvers
        for (AssignmentResolver resolver : assignmentResolvers) {
            try {
                assignments = resolver.resolveAssignments(context);
                // Null means "not handled, try the next resolver". An empty list also ends the
                // loop.
                if (assignments != null) {
                    logger.debug("AssignmentResolver [{}] resolved assignments for [{}]",
                            resolver, context);
                    break;
                }
            } catch (RuntimeException e) {
                // Wrapping names the failing resolver. The remaining resolvers are not tried.
                throw new RuntimeException("AssignmentResolver [" + resolver + "] threw unexpected exception", e);
            }
        }
        if (assignments == null) {
            throw new IllegalStateException("Registered AssignmentResolvers could not resolve assigments for [" + context + "]");
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Resolved assignments before delegations processing: {} for [{}]", 
                    StringUtils.collectionToCommaDelimitedString(asUsernameList(assignments)), context);
        }

        // An empty list skips redirection and delegation handling. handleInactiveUsers returns a
        // new ArrayList, so the delegates added afterwards never touch the resolver's own list.
        if (!assignments.isEmpty()) {
            // define assignment removing inactive users and redirecting their tasks to new users
            assignments = handleInactiveUsers(assignments, context);

            // extend assignments with users delegations
            assignments.addAll(getUserDelegations(assignments, context));

            // Assignees come before delegates, and duplicates keep their first position. For
            // example, [a, b, a, d] gives [a, b, d].
            return asUsernameList(assignments);
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Replaces inactive users in their tasks with the users they are redirected to.<br/><br/>
     * <b>Note:</b><br/>
     * This method only asks for the redirected users of the activity for each inactive user, records the
     * delegation and defines them as new (dynamic) assignees.
     * 
     * @param assignments
     * @param assignmentContext
     * @return List of active users - no inactive users
     */
    private List<User> handleInactiveUsers(List<User> assignments, AssignmentContext assignmentContext) {
        // Order is preserved. An inactive user with no redirections simply drops out, so the
        // result can be empty even when the input was not, and that leads to the fallback users.
        ActivityRedirectionService activityRedirectionService = SpringContext.getBean(ActivityRedirectionService.class);
        List<User> filteredAssignments = new ArrayList<User>();
        
        ActivityService activityService = ServiceFactory.getActivityService();
       
        for (User assignment : assignments) {
            if (!assignment.isActive()) {
                logger.debug("User [{}] is not active. Looking for redirections", assignment.getUserName());
                Set<User> redirections = activityRedirectionService.getRedirections(assignment.getUserName(), 
                        assignmentContext.getProcessDefinitionId(), assignmentContext.getActivityDefinitionId());
                
                logger.debug("Found {} redirections for user [{}]", redirections.size(), assignment.getUserName());
                
                for (User u : redirections) {
                    // Recorded with true as the fourth argument, unlike the three-argument
                    // delegation records created in getUserDelegations.
                    DelegatedActivity delegatedActivity = new DelegatedActivity(assignmentContext.getActivityId(), assignment.getUserName(), u.getUserName(), true);
                    activityService.addActivityDelegation(delegatedActivity);
                }
                // A redirected user who is also a direct assignee appears twice here.
                // asUsernameList removes the duplicate later.
                filteredAssignments.addAll(redirections);
            } else {
                filteredAssignments.add(assignment);
            }
        }
        
        return filteredAssignments;
    }
    
    /**
     * Returns the delegates of the assigned users read from the stored user delegations of the process.
     * 
     * @param assignments
     * @param context
     */
    private List<User> getUserDelegations(List<User> assignments, AssignmentContext context) {

        // Only the original assignees are scanned, so delegates of delegates are not followed.
        List<User> delegatedUsers = new ArrayList<User>();
        // Names already accepted, so a delegate shared by several assignees is recorded and
        // returned once.
        List<String> delegatedUserNames = new ArrayList<String>();

        UserService userService = ServiceFactory.getUserService();
        ActivityService activityService = ServiceFactory.getActivityService();

        DBManagement dbm = new DBManagement();
        for (User user : assignments) {
            String userName = user.getUserName();

            // Delegations are read per assignee for this process definition.
            List<UserDelegationsTable> delegations =
                    dbm.GetUsersDelegationForProcess(context.getProcessDefinitionId(), userName);
            for (UserDelegationsTable delegation : delegations) {

                String delegatedUserName = delegation.getSDelegatedUser();
                // Skips delegates already accepted or already assigned. For example, if a
                // delegates to b and b is an assignee, no delegation record is written.
                if (!delegatedUserNames.contains(delegatedUserName) && !containsUser(delegatedUserName, assignments)) {

                    User candidateUser = userService.getUser(delegatedUserName);
                    // Delegate names unknown to the user service are ignored.
                    if (candidateUser != null) {
                        logger.debug("Found candidate delegate user [{}] for user [{}]",
                                delegatedUserName, userName);

                        String delegatedUserRole = delegation.getSParticipantId();
                        // A blank participant or "*" matches any role. Any other value must equal
                        // the role id of this assignment's performer role.
                        if (!StringUtils.hasText(delegatedUserRole)
                                || delegatedUserRole.equals("*")
                                || delegatedUserRole.equals(context.getRole().getRoleId())) {

                            logger.debug("User [{}] is valid delegate of user [{}] for this assignment",
                                    delegatedUserName, userName);

                            // delegated
                            DelegatedActivity delegatedActivity = 
                                    new DelegatedActivity(context.getActivityId(), userName, delegatedUserName);
                            // Exactly one delegation record per accepted delegate, written before
                            // the name is tracked.
                            activityService.addActivityDelegation(delegatedActivity);

                            delegatedUsers.add(candidateUser);
                            delegatedUserNames.add(delegatedUserName);
                        }
                    }
                }
            }
        }
        return delegatedUsers;
    }

    protected void sendNotifications(SharkTransaction t, String processId, String activityId, List<String> assignments) {

        List<String> notificationRecipients = assignments;

        // replace recipients if 'newUserForNotification' shark context property is defined
        ExtendedSharkTransaction est = SharkTransactionInternalUtils.getAsExtendedSharkTransaction(t);
        // A blank value keeps the resolved assignees as recipients.
        if (est.containsContextProperty(NEW_NOTIFICATION_USER_PROPERTY)) {
            String newUserForNotification = (String) est.getContextProperty(NEW_NOTIFICATION_USER_PROPERTY);
            if (StringUtils.hasText(newUserForNotification)) {
                notificationRecipients = Collections.singletonList(newUserForNotification);
            }
        }

        // create and send notifications
        try {
            // Email and the Notifications steps below are tried independently, so a failure in one
            // does not stop the other.
            Tools.SendEmailNotification(t, processId, activityId, "create", notificationRecipients);
        } catch (Exception e) {
            logger.warn("Could not send email notifications", e);
        }

        Notifications notifications = new Notifications();
        try{
            notifications.create(t, processId, activityId);
            // Passes a fresh ArrayList rather than notificationRecipients itself, which may be an
            // immutable singleton list.
            notifications.setRecipientUserIds(new ArrayList<String>(notificationRecipients));
            // Must follow create and setRecipientUserIds on the same Notifications instance.
            notifications.process(t, processId, activityId, null, null, null, true, false, false);
        } catch (Exception e) {
            logger.warn("Could not send create and process notification", e);
        }

    }

    /**
     * De-duplicates by user name, keeping the order of first occurrence.
     */
    private List<String> asUsernameList(List<User> users){
        List<String> ret = new ArrayList<String>();
        for (User user : users) {
            String userName = user.getUserName();
            if(!ret.contains(userName))
                ret.add(userName);
        }
        return ret;
    }

    /**
     * Exact, case-sensitive match on the user name.
     */
    private boolean containsUser(String userName, List<User> users) {
        for (User user : users) {
            if(userName.equals(user.getUserName()))
                return true;
        }
        return false;
    }

    /**
     * Fallback names are checked against the user service on every call. Names not found are
     * logged and dropped; for example, [u1, u2] with u2 unknown gives [u1].
     */
    private List<String> defaultUsers() {
        UserService us = ServiceFactory.getUserService();

        List<String> defaultUsers = new ArrayList<String>();
        for (String user : emptyTaskUsers) {
            if (us.getUser(user) != null) {
                defaultUsers.add(user);
            } else {
                logger.warn("User [{}] defined in property [{}] as default assignment does not exists or is not active", user, EMPTY_TASK_USER_PROPERTY);
            }
        }

        if (!defaultUsers.isEmpty())
            return defaultUsers;

        // Returned without any lookup, as an immutable list.
        return Collections.singletonList("admin");
    }
}
