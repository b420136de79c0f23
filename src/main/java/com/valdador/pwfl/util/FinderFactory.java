/*
 * Lets code that gets no injection reach the program's finder beans, grouped as users and
 * structure, workflow, native SQL and archive. Nothing is cached in the class: every call asks
 * SpringContext again for the bean of that finder class, so a getter hands out whatever bean the
 * context holds at that moment. The class keeps no state, and its getters may be called in any
 * order.
 */
package com.valdador.pwfl.util;

import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.structure.RoleFinder;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.process.ProcessFinder;
import com.valdador.pwfl.archive.DocumentClassActionFinder;
import com.valdador.pwfl.archive.DocumentClassIndexFinder;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.FileFinder;

/**
 * Hands out the program's finders: each getter returns the Spring bean of that finder.
 */
public class FinderFactory {

    // users and structure
    public static UserFinder getUserFinder() { return SpringContext.getBean(UserFinder.class); }
    /**
     * A new finder goes into its group here as one more static getter that asks SpringContext for
     * the bean by its class.
     */
    public static UserGroupFinder getUserGroupFinder() { return SpringContext.getBean(UserGroupFinder.class); }
    public static OrganizationalUnitFinder getOrganizationalUnitFinder() { return SpringContext.getBean(OrganizationalUnitFinder.class); }
    public static PositionFinder getPositionFinder() { return SpringContext.getBean(PositionFinder.class); }
    public static RoleFinder getRoleFinder() { return SpringContext.getBean(RoleFinder.class); }

    // workflow
    public static ProcessFinder getProcessFinder() { return SpringContext.getBean(ProcessFinder.class); }
    public static ActivityFinder getActivityFinder() { return SpringContext.getBean(ActivityFinder.class); }

    // native SQL
    public static SQLFinder getSQLFinder() { return SpringContext.getBean(SQLFinder.class); }

    // archive
    public static DocumentClassActionFinder getDocumentClassActionFinder() { return SpringContext.getBean(DocumentClassActionFinder.class); }
    public static DocumentClassIndexFinder getDocumentClassIndexFinder() { return SpringContext.getBean(DocumentClassIndexFinder.class); }
    public static DocumentFinder getDocumentFinder() { return SpringContext.getBean(DocumentFinder.class); }
    public static FileFinder getFileFinder() { return SpringContext.getBean(FileFinder.class); }
}
