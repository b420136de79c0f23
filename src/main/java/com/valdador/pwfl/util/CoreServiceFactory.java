package com.valdador.pwfl.util;

import com.valdador.pwfl.archive.DocumentClassActionService;

/**
 * Hands the archive core's services to code that is not a Spring bean.
 */
public final class CoreServiceFactory {

    private CoreServiceFactory() {
    }

    public static DocumentClassActionService getDocumentClassActionService() {
        return SpringContext.getBean(DocumentClassActionService.class);
    }
}
