/*
 * Names the numeric activity state codes and converts state names to them.
 */
package com.talrarex.CUF.util.extension;

public class ActivityState {
    /**
     * Codes below 1000006 count as open: isOpen(1000005), SUSPENDED, is true, while
     * isOpen(1000007), COMPLETED, is false. Any smaller value, such as 0, also counts as open.
     */
    public static boolean isOpen(long state) {
        return state < 1000006L;
    }
    
    /**
    * Stan aktywności: Otwarty.Uruchomiony
    */
    public static final long RUNNING = 1000001;
            
    /**
    * Stan aktywności: Otwarty.Niewykonywany.Nie uruchomiony
    */
    public static final long NOT_STARTED = 1000003;
    
    /**
    * Stan aktywności: Otwarty.Niewykonywany.Zawieszony
    */
    public static final long SUSPENDED = 1000005;
    
    /**
    * Stan aktywności: Zamknięty.Zakończony
    */
    public static final long COMPLETED = 1000007;
    
    /**
    * Stan aktywności: Zamknięty.Zakończony przedwcześnie
    */
    public static final long TERMINATED = 1000009;
    
    /**
    * Stan aktywności: Zamknięty.Przerwany
    */
    public static final long ABORTED = 1000011;
    
    
    /**
     * Names are matched exactly and case-sensitively; any unlisted string maps to ABORTED, and a
     * null argument throws NullPointerException.
     */
    public static long fromString(final String activityState) {
        if (activityState.equals("open.running")) {
            return ActivityState.RUNNING;
        }
        if (activityState.equals("open.not_running.not_started")) {
            return ActivityState.NOT_STARTED;
        }
        if (activityState.equals("open.not_running.suspended")) {
            return ActivityState.SUSPENDED;
        }
        if (activityState.equals("closed.completed")) {
            return ActivityState.COMPLETED;
        }
        if (activityState.equals("closed.terminated")) {
            return ActivityState.TERMINATED;
        }
        return ActivityState.ABORTED;
    }
}
