package com.valdador.pwfl.util;

import com.valdador.pwfl.database.sequence.SequenceService;

/**
 * Hands out the program's services: each getter returns the Spring bean of that service.
 */
public class ServiceFactory {

    public static SequenceService getSequenceService() {
        return SpringContext.getBean(SequenceService.class);
    }
}
