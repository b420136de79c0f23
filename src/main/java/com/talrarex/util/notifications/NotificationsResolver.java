package com.talrarex.util.notifications;

import com.talrarex.database.notifications.NotificationConfiguration;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.process.ProcessDataService;

/**
 * Decides whether a notification may be sent; without a procDefId only the global switch counts.
 */
public class NotificationsResolver {

    private NotificationConfiguration nc;
    private String procDefId;

    /**
     * Konstruktor dla powiadomień nie-procesowych właściwie
     * @param nc konfiguracja powiadomień, dla których dokonujemy analizy
     */
    public NotificationsResolver(NotificationConfiguration nc){
        this.nc = nc;
    }

    /**
     * Konstruktor dla powiadomień procesowych
     * @param nc konfiguracja powiadomień, dla których dokonujemy analizy
     * @param procDefId id procesu, w którym chcemy wykonać powiadomienie
     */
    public NotificationsResolver(NotificationConfiguration nc, String procDefId){
        this.nc = nc;
        this.procDefId = procDefId;
    }

    /**
     * The global switch always wins: when it is off, process notifications are refused as well.
     */
    public boolean resolve() {
        if (Helpers.isNotificationsEnabled()) {
            if(procDefId != null)
                return resolveForProcessNotification();
            else
                return true;
        } else
            return false;
    }

    /**
     * Reads the per-process "notifs" data: "true" or an unset empty value enables, any other text
     * disables.
     */
    private boolean resolveForProcessNotification(){
        ProcessDataService pds = SpringContext
                .getBean(ProcessDataService.class);
        String processEnabled = pds.getProcessData(procDefId, "", "notifs");
        if (processEnabled.equals("true") || processEnabled.equals(""))
            return true;
        else
            return false;
    }
}
