package com.valdador.pwfl.util;

import com.valdador.pwfl.workflow.process.CommentService;

/**
 * Hands out the program's services: each getter returns the Spring bean of that service.
 */
public class ServiceFactory {

    public static CommentService getCommentService() {
        return SpringContext.getBean(CommentService.class);
    }
}
