// Stand-in for the Shark workflow engine's Shark (the engine is served by no registry).
package org.enhydra.shark;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.enhydra.dods.DODS;
import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.UserTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfservice.AdminInterface;
import org.enhydra.shark.api.client.wfservice.RepositoryMgr;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.enhydra.shark.api.internal.transaction.TransactionFactory;
import org.enhydra.shark.api.internal.usertransaction.UserTransactionFactory;
import org.enhydra.shark.standin.Admin;
import org.enhydra.shark.standin.Engine;
import org.enhydra.shark.transaction.SharkDODSTransaction;
import org.enhydra.shark.usertransaction.SharkDODSUserTransaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the Shark workflow engine's Shark class: the one engine of the JVM, made by
 * Shark.configure(Properties). The engine state is held in memory (see standin.Engine) and, when
 * the properties name a database (DatabaseManager.DB.sharkdb.Connection.*), kept in its tables
 * (sql/10-shark.sql) and read back at configure. The XPDL packages named by the property
 * PackagesToLoad (default: the shipped classpath:xpdl/sample.xpdl) are loaded at configure unless
 * that same XPDL is already the newest stored version.
 * Transactions come from the classes the properties TransactionManagerClassName and
 * UserTransactionManagerClassName name (configured with the engine's properties), else they are
 * plain DODS transactions on the in-memory database manager. The properties
 * AssignmentManagerClassName and LockMasterClassName plug in the assignment manager and lock master.
 */
public class Shark {

    private static final Logger log = LoggerFactory.getLogger(Shark.class);
    private static Shark instance;

    private final Properties properties;
    private final Engine engine;
    private final TransactionFactory transactionFactory;
    private final UserTransactionFactory userTransactionFactory;

    private Shark(Properties properties) {
        this.properties = properties;
        this.engine = new Engine(properties);
        this.transactionFactory = configured(properties.getProperty("TransactionManagerClassName"), TransactionFactory.class);
        this.userTransactionFactory = configured(properties.getProperty("UserTransactionManagerClassName"), UserTransactionFactory.class);
    }

    private <T> T configured(String className, Class<T> type) {
        if (className == null || className.trim().isEmpty()) return null;
        try {
            Class<?> c = Class.forName(className.trim().replace("\"", ""), true, Thread.currentThread().getContextClassLoader());
            T f = type.cast(c.getDeclaredConstructor().newInstance());
            type.getMethod("configure", org.enhydra.shark.api.internal.working.CallbackUtilities.class).invoke(f, engine);
            return f;
        } catch (Throwable e) {
            log.error(type.getSimpleName() + " " + className + " cannot be used; plain DODS transactions are made", e);
            return null;
        }
    }

    /** Makes the engine from the properties and loads the packages they name. */
    public static synchronized void configure(Properties properties) {
        Properties p = new Properties();
        if (properties != null) p.putAll(properties);
        instance = new Shark(p);
        instance.engine.loadConfiguredPackages();
        log.info("Shark engine stand-in configured");
    }

    /** Makes the engine from the properties file at that path. */
    public static void configure(String configFilePath) {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(new File(configFilePath))) {
            p.load(in);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read Shark configuration " + configFilePath, e);
        }
        configure(p);
    }

    /** The engine; one with no properties when none was configured. */
    public static synchronized Shark getInstance() {
        if (instance == null) configure(new Properties());
        return instance;
    }

    /** Releases the process locks the transaction holds (called when it ends). */
    public static void releaseLocks(SharkTransaction t) {
        Shark s;
        synchronized (Shark.class) {
            s = instance;
        }
        if (s != null) s.engine.releaseLocks(t);
    }

    public Properties getProperties() {
        return properties;
    }

    public Engine getEngine() {
        return engine;
    }

    public SharkTransaction createTransaction() throws TransactionException {
        if (transactionFactory != null) return transactionFactory.createTransaction();
        try {
            return new SharkDODSTransaction(DODS.getDatabaseManager().createTransaction());
        } catch (Exception e) {
            throw new TransactionException("Cannot create transaction", e);
        }
    }

    public UserTransaction createUserTransaction() throws TransactionException {
        if (userTransactionFactory != null) return userTransactionFactory.createTransaction();
        try {
            return new SharkDODSUserTransaction(DODS.getDatabaseManager().createTransaction());
        } catch (Exception e) {
            throw new TransactionException("Cannot create user transaction", e);
        }
    }

    /**
     * The engine's state is no cache; what the program may have changed behind it, the assignment
     * rows of its database, is read again.
     */
    public void emptyCaches() {
        engine.refreshFromDatabase(null);
    }

    public void emptyCaches(SharkTransaction t) {
        engine.refreshFromDatabase(t);
    }

    /** Releases every process lock. */
    public void unlockProcesses() {
        engine.unlockAll();
    }

    /** Releases the process locks the transaction holds. */
    public void unlockProcesses(SharkTransaction t) {
        engine.releaseLocks(t);
    }

    public AdminInterface getAdminInterface() {
        return Admin.adminInterface(engine);
    }

    public SharkConnection getSharkConnection() {
        return new Admin.Connection(engine);
    }

    /** Whether the user exists in the engine's user store with that password. */
    public boolean validateUser(String username, String password) throws RootException {
        try {
            return getAdminInterface().getUserGroupAdministration().validateUser(username, password);
        } catch (BaseException e) {
            throw new RootException(e.getMessage(), e);
        }
    }

    public RepositoryMgr getRepositoryManager() {
        return new RepositoryMgr() {
            public String getPackageId(String xpdlPath) throws BaseException {
                try {
                    return Engine.parse(engine.readXpdl(xpdlPath)).getId();
                } catch (Exception e) {
                    throw new BaseException("Cannot read XPDL " + xpdlPath, e);
                }
            }

            public String[] getDefinedPackagesPaths() {
                List<String> res = new ArrayList<String>();
                File dir = engine.repositoryFolder();
                collect(dir, "", res);
                return res.toArray(new String[0]);
            }

            private void collect(File dir, String prefix, List<String> res) {
                File[] files = dir.listFiles();
                if (files == null) return;
                for (File f : files) {
                    if (f.isDirectory()) collect(f, prefix + f.getName() + "/", res);
                    else if (f.getName().toLowerCase().endsWith(".xpdl")) res.add(prefix + f.getName());
                }
            }

            public boolean doesXPDLExist(String xpdlPath) {
                try {
                    engine.readXpdl(xpdlPath);
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }

            public byte[] getXPDL(String xpdlPath) throws BaseException {
                try {
                    return engine.readXpdl(xpdlPath);
                } catch (Exception e) {
                    throw new BaseException("Cannot read XPDL " + xpdlPath, e);
                }
            }
        };
    }
}
