/*
 * Runnable that calls WfActivityManager.acceptActivitySequentially on whatever thread runs it,
 * with the given locale bound in Spring's LocaleContextHolder for the duration of the call.
 */
package com.talrarex.enhydra.shark;

import java.util.Locale;

import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

public class WfActivityAcceptanceTask implements Runnable {
    public static final Logger LOG = Logger.getLogger(WfActivityAcceptanceTask.class);
    private Locale locale;
    private WfActivityManager wfActivityManager;
    
    public WfActivityAcceptanceTask(WfActivityManager wfActivityManager,
                                    Locale locale) {
        // A manager is required. The locale may be null.
        if (null == wfActivityManager) {
            throw new NullPointerException("Nie podano menad\u017cera zadania.");
        }
        this.wfActivityManager = wfActivityManager;
        this.locale = locale;
    }
    
    
    @Override
    public void run() {
        
        try {
            LocaleContextHolder.setLocale(locale);
            wfActivityManager.acceptActivitySequentially();
        } catch(Throwable th) {
            LOG.error(th.getMessage(), th);
        } finally {
            // Clears the locale so it does not carry over to later work on the same thread.
            LocaleContextHolder.resetLocaleContext();
        }

    }
    
}
