package com.talrarex.util;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.util.notifications.NotificationConfigurationResolver;
import com.talrarex.util.notifications.NotificationManager;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfAssignment;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.DeadlineAdministration;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.common.DeadlineInfo;

/**
 * The program's notifications to users about their activities (shown in the application and kept
 * in the notification list, NotificationManager):
 * <ul>
 * <li>when an activity is assigned ({@link #create} then {@link #process}), the text configured for
 * the process and language ("activityDelivered" and the others, NotificationConfigurationResolver)
 * goes to the recipients;</li>
 * <li>every 20 minutes ({@link #processDeadline}, started by PlusWorkflow.configure) the users
 * holding an open activity whose deadline has passed are told once per deadline.</li>
 * </ul>
 */
public class Notifications {

    private static final Logger log = Logger.getLogger(Notifications.class);

    public static final String ACTIVITY_DELIVERED = "activityDelivered";
    public static final String ACTIVITY_END = "activityEnd";
    public static final String PROCESS_END = "processEnd";

    private static final String SENDER = "PlusWorkflow";

    /** Deadlines already reported (process, activity, time limit), so each is told once. */
    private static final Set<String> reportedDeadlines = ConcurrentHashMap.newKeySet();

    private String processId;

    private String activityId;

    private List<String> recipientUserIds = new ArrayList<String>();

    /** Prepares the notifications of the activity; the recipients are set next. */
    public void create(SharkTransaction t, String processId, String activityId) {
        this.processId = processId;
        this.activityId = activityId;
    }

    public void setRecipientUserIds(List<String> recipientUserIds) {
        this.recipientUserIds = recipientUserIds != null ? recipientUserIds : new ArrayList<String>();
    }

    public List<String> getRecipientUserIds() {
        return Collections.unmodifiableList(recipientUserIds);
    }

    /**
     * Sends the chosen kinds of notification of the activity (delivered, activity ended, process
     * ended) to the recipients. A sender, receiver type ("user" when null) and ready message may be
     * given; without a message the configured text of each kind is used.
     */
    public void process(SharkTransaction t, String processId, String activityId, String sender, String receiverType,
            String message, boolean activityDelivered, boolean activityEnd, boolean processEnd) throws Exception {
        String proc = processId != null ? processId : this.processId;
        String act = activityId != null ? activityId : this.activityId;
        List<String> kinds = new ArrayList<String>();
        if (activityDelivered) kinds.add(ACTIVITY_DELIVERED);
        if (activityEnd) kinds.add(ACTIVITY_END);
        if (processEnd) kinds.add(PROCESS_END);
        for (String kind : kinds) {
            String text = message;
            if (text == null) {
                text = new NotificationConfigurationResolver(proc, act, kind,
                        MessageHelper.getInstance().getMessageSourceAccessor(), new I18Nxpdl()).getString(t);
            }
            if (StringUtils.isBlank(text)) {
                continue;
            }
            for (String recipient : recipientUserIds) {
                NotificationManager.add(sender != null ? sender : SENDER, recipient,
                        receiverType != null ? receiverType : "user", text, "false");
            }
        }
    }

    /** Tells the holders of open activities whose deadline has passed, once per deadline. */
    public void processDeadline() throws Exception {
        Shark shark = Shark.getInstance();
        String admin = StringUtils.defaultIfEmpty(shark.getProperties().getProperty("DEFAULT_ADMINISTRATOR_USERNAME"), "admin");
        SharkTransaction t = shark.createTransaction();
        ExecutionAdministration ea = shark.getAdminInterface().getExecutionAdministration();
        try {
            ea.connect(t, admin, shark.getProperties().getProperty("DEFAULT_ADMINISTRATOR_PASSWORD"), SENDER, null);
            DeadlineAdministration deadlines = shark.getAdminInterface().getDeadlineAdministration();
            long now = System.currentTimeMillis();
            for (WfProcess process : ea.getProcesses(t)) {
                if (!process.state(t).startsWith("open")) {
                    continue;
                }
                for (WfActivity activity : process.get_activities_in_state(t, "open").get_next_n_sequence(t, 0)) {
                    for (DeadlineInfo deadline : deadlines.getDeadlineInfo(t, process.key(t), activity.key(t))) {
                        String id = process.key(t) + "/" + activity.key(t) + "/" + deadline.timeLimit;
                        if (deadline.timeLimit < now && reportedDeadlines.add(id)) {
                            notifyOverdue(t, process, activity);
                        }
                    }
                }
            }
            t.commit();
        } catch (Exception e) {
            t.rollback();
            throw e;
        } finally {
            try {
                ea.disconnect(t);
            } catch (Exception e) {
                log.debug("Disconnect failed: " + e.getMessage());
            }
            t.release();
        }
    }

    private void notifyOverdue(SharkTransaction t, WfProcess process, WfActivity activity) throws Exception {
        String text = MessageHelper.getOptionalMessage("notifications.deadline.exceeded") + ": " + activity.name(t)
                + " (" + process.name(t) + ")";
        for (WfAssignment assignment : activity.get_sequence_assignment(t, 0)) {
            if (assignment.assignee(t) != null) {
                NotificationManager.add(SENDER, assignment.assignee(t).resource_key(t), "user", text, "false");
            }
        }
        log.info("Deadline of activity " + activity.key(t) + " of process " + process.key(t) + " has passed");
    }

    /** The number of Saturdays and Sundays between the two moments (in either order). */
    public long getFreeDayCnt(long fromMillis, long toMillis) {
        long from = Math.min(fromMillis, toMillis);
        long to = Math.max(fromMillis, toMillis);
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(from);
        long count = 0;
        while (day.getTimeInMillis() < to) {
            int dow = day.get(Calendar.DAY_OF_WEEK);
            if (dow == Calendar.SATURDAY || dow == Calendar.SUNDAY) {
                count++;
            }
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return count;
    }
}
