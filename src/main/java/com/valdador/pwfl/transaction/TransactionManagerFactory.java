package com.valdador.pwfl.transaction;

import com.valdador.pwfl.util.SpringContext;

import org.springframework.orm.hibernate4.HibernateTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Hands the program's transaction managers to code that is not a Spring bean.
 */
public class TransactionManagerFactory {

    /**
     * @return the Spring transaction manager of the Hibernate session factory
     */
    public static PlatformTransactionManager getHibernateTransactionManager() {
        return SpringContext.getBean(HibernateTransactionManager.class);
    }

    /**
     * @return the transaction manager of the Shark workflow engine's transactions
     */
    public static SharkTransactionManager getSharkTransactionManager() {
        return SpringContext.getBean(SharkTransactionManager.class);
    }
}
