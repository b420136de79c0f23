/*
 * Gives code that is not a Spring bean its services: each getter looks the service up by type in
 * the context that SpringContext holds, so none may be called before Spring has set that context,
 * and none keeps the bean it gets. getCustomService is the exception: it builds a new service
 * object on each call for the given entity class and has Spring initialize it.
 */
package com.valdador.pwfl.util;

import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.process.CommentService;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.database.sequence.SequenceService;
import com.valdador.pwfl.support.CustomService;
import com.valdador.pwfl.support.CustomServiceImpl;
import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentClassActionService;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.DocumentProtectionService;
import com.valdador.pwfl.archive.DocumentTemplateService;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.LinkService;

/**
 * Hands out the program's services: each getter returns the Spring bean of that service.
 */
public class ServiceFactory {

    // users and structure
    public static UserService getUserService() { return SpringContext.getBean(UserService.class); }
    /**
     * A lookup by type throws when the context holds no bean of that type, or several of them with
     * none marked primary.
     */
    public static UserSettingsService getUserSettingsService() { return SpringContext.getBean(UserSettingsService.class); }
    public static StructureService getStructureService() { return SpringContext.getBean(StructureService.class); }
    public static RoleService getRoleService() { return SpringContext.getBean(RoleService.class); }
    public static CommentService getCommentService() {
        return SpringContext.getBean(CommentService.class);
    }

    // workflow
    public static ProcessService getProcessService() { return SpringContext.getBean(ProcessService.class); }
    public static ActivityService getActivityService() { return SpringContext.getBean(ActivityService.class); }

    public static SequenceService getSequenceService() {
        return SpringContext.getBean(SequenceService.class);
    }

    /** A service for an entity class without a service of its own, run through the Spring context for its transactions. */
    @SuppressWarnings("unchecked")
    public static <T, PK extends java.io.Serializable> CustomService<T, PK> getCustomService(Class<T> entityClass, Class<PK> idClass) {
        // initializeBean runs the aware callbacks, init methods and bean post-processors on the
        // new object but does not register it in the context, so every call yields a separate
        // instance; its bean name is the interface name, a hash sign and the entity class name,
        // such as CustomService#com.example.Invoice for an entity class Invoice.
        return (CustomService<T, PK>) SpringContext.getInstance().getAutowireCapableBeanFactory()
                .initializeBean(new CustomServiceImpl<T, PK>(entityClass), CustomService.class.getName() + "#" + entityClass.getName());
    }

    // archive
    public static ArchiveStorageService getArchiveStorageService() { return SpringContext.getBean(ArchiveStorageService.class); }
    public static DocumentClassService getDocumentClassService() { return SpringContext.getBean(DocumentClassService.class); }
    public static DocumentClassActionService getDocumentClassActionService() { return SpringContext.getBean(DocumentClassActionService.class); }
    public static DocumentService getDocumentService() { return SpringContext.getBean(DocumentService.class); }
    public static DocumentProtectionService getDocumentProtectionService() { return SpringContext.getBean(DocumentProtectionService.class); }
    public static DocumentTemplateService getDocumentTemplateService() { return SpringContext.getBean(DocumentTemplateService.class); }
    public static FileService getFileService() { return SpringContext.getBean(FileService.class); }
    /**
     * A new service is added here with a getter of the same shape, as long as it is a bean that
     * can be found by its type.
     */
    public static LinkService getLinkService() { return SpringContext.getBean(LinkService.class); }
}
