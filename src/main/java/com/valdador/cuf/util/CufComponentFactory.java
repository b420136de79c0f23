/*
 * Static factory that builds a new mail sender, file sync helper or Hibernate query executor with
 * plain constructors.
 */
package com.valdador.cuf.util;

import com.valdador.cuf.hibernate.HibernateQueryExecutor;
import com.valdador.cuf.io.FileSyncHelper;
import com.valdador.cuf.io.FileSyncHelperImpl;
import com.valdador.cuf.mail.MailSender;
import com.valdador.cuf.mail.MailSenderImpl;
import com.valdador.cuf.sql.query.QueryExecutor;

public class CufComponentFactory {

    public static MailSender getMailSender() {
        return new MailSenderImpl();
    }

    public static FileSyncHelper getFileSyncHelper() {
        return new FileSyncHelperImpl();
    }

    /**
     * Callers see only the QueryExecutor interface.
     */
    public static QueryExecutor getQueryExecutor() {
        return new HibernateQueryExecutor();
    }
}
