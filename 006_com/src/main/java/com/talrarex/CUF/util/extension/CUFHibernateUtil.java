/*
 * Keeps a separate Hibernate SessionFactory built from CUFHibernate.cfg.xml. Its dialect property
 * is rewritten to the dialect reported by HibernateUtil, and its connections come from
 * DataSourceFactory. The factory is built lazily by getSessionFactory or getSession and cleared by
 * initSessionFactory; all three hold the class lock, so a build and a clear never overlap.
 * getSession gives each thread one open session, kept in a ThreadLocal until closeSession. Errors
 * are logged rather than thrown, so callers can receive a null factory or session.
 */
package com.talrarex.CUF.util.extension;

import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.pwfl.database.DataSourceFactory;

import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.Dialect;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CUFHibernateUtil {
    
    public static Logger log = Logger.getLogger(CUFHibernateUtil.class);
    /**
     * The resource name is used three ways: as an entry inside the library jar, as a file at the
     * classpath root of an unpacked build, and as a classpath resource for configure in each
     * fallback.
     */
    private static String CUF_HIBERNATE = "CUFHibernate.cfg.xml";
    /**
     * A fresh Configuration is created on every rebuild, so configure() starts from a clean
     * state.
     */
    private static Configuration configuration = new Configuration();
    /**
     * Null until a build succeeds or after initSessionFactory; getSessionFactory and getSession
     * rebuild only while it is null.
     */
    private static SessionFactory sessionFactory;
    private static final ThreadLocal threadLocal = new ThreadLocal();

    private CUFHibernateUtil() {
    }

    /**
     * Closes and clears the factory; the next getSessionFactory or getSession call rebuilds it lazily.
     */
    public static synchronized void initSessionFactory() {
        log.trace("************* initSessionFactory() **************");
        try{
            // The field is cleared before close, so a failing close still leaves it null for the
            // next lazy rebuild.
            SessionFactory oldFactory = sessionFactory;
            sessionFactory = null;
            if(oldFactory != null)
            {
                oldFactory.close();
            }
        }catch (Exception e) {
            log.error(e.getMessage(),e);
        }        
    }

    /**
     * Reads the XML, replaces its dialect with the one from HibernateUtil, and builds the factory.
     * The file is located from this class's code source: inside a jar it is read as an entry, and
     * for a directory the path is cut at com/talrarex and the file name appended. When there is no
     * dialect, no location, or XML that cannot be parsed, configure(CUF_HIBERNATE) loads the file
     * with its own dialect. It is only called from the synchronized methods.
     */
    private static void rebuildSessionFactory() {
        log.trace("************* rebuildSessionFactory() **************");
        configuration = new Configuration();
        InputStream is = null;
        JarFile jarFile = null;
        String xmlContent = "";
        Document xmlFile = null;
        try{
            String dialectProperty = "";
            Dialect dialect = HibernateUtil.getDialect();
            if(dialect != null)
            {
                dialectProperty = dialect.toString();
                
                String sJarFilePath = CUFHibernateUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
                
                if(sJarFilePath != null)
                {
                    if(sJarFilePath.endsWith(".jar") || sJarFilePath.endsWith(".JAR"))
                    {
                        log.info("Poczatkowa sciezka do pliku hibernate biblioteki Common Used Functions: " + sJarFilePath);
                    
                        jarFile = new JarFile(sJarFilePath);            
                        // If the jar has no such entry, getInputStream receives null and throws;
                        // the catch below logs it and no factory is built.
                        JarEntry jarEntry = jarFile.getJarEntry(CUF_HIBERNATE);
                        is = jarFile.getInputStream(jarEntry);

                        xmlContent = CUFTools.convertXMLFileToStringFromInputStream(is);
                        xmlFile = CUFTools.convertStringToXMLFile(xmlContent);

                        // A null Document means the content could not be parsed, so the classpath
                        // copy is loaded without the dialect change.
                        if(xmlFile != null)
                        {
                            xmlFile = setDialectInHibernate(xmlFile, dialectProperty);
                            configuration.configure(xmlFile);
                            log.info("Ustawiono dialekt na " + dialectProperty);
                        }
                        else
                        {
                            configuration.configure(CUF_HIBERNATE);
                            log.warn("Ustawiono domyslny dialekt dla Postgres. Moze to spowodowac niepoprawne dzialanie biblioteki Common Used Functions");
                        }                        
                    }
                    else
                    {
                        String filePath = "";
                        // For a directory, the config file is expected at the classpath root, the
                        // part of the path before the package folder "com/talrarex".
                        int pos = sJarFilePath.lastIndexOf("com/talrarex");
                        if(pos != -1)
                        {
                            sJarFilePath = sJarFilePath.substring(0, pos);
                            log.info("Poczatkowa sciezka do pliku hibernate biblioteki Common Used Functions: " + sJarFilePath);
                            // Example: /opt/app/build/com/talrarex/ is cut to /opt/app/build/,
                            // which already ends in a slash, giving
                            // /opt/app/build/CUFHibernate.cfg.xml.
                            if(sJarFilePath.endsWith("/"))
                            {
                                filePath = sJarFilePath+CUF_HIBERNATE;
                            }
                            else
                            {
                                filePath = sJarFilePath+"/"+CUF_HIBERNATE;
                            }

                            xmlContent = CUFTools.convertXMLFileToStringFromFilePath(filePath);
                            xmlFile = CUFTools.convertStringToXMLFile(xmlContent);

                            if(xmlFile != null)
                            {
                                xmlFile = setDialectInHibernate(xmlFile, dialectProperty);
                                configuration.configure(xmlFile);
                                log.info("Ustawiono dialekt na " + dialectProperty);
                            }
                            else
                            {
                                configuration.configure(CUF_HIBERNATE);
                                log.warn("Ustawiono domyslny dialekt dla Postgres. Moze to spowodowac niepoprawne dzialanie biblioteki Common Used Functions");
                            }                            
                        }
                        else
                        {
                            configuration.configure(CUF_HIBERNATE);
                            log.warn("Ustawiono domyslny dialekt dla Postgres. Moze to spowodowac niepoprawne dzialanie biblioteki Common Used Functions");
                        }       
                    } 
                }
                else
                {
                    configuration.configure(CUF_HIBERNATE);
                    log.warn("Ustawiono domyslny dialekt dla Postgres. Moze to spowodowac niepoprawne dzialanie biblioteki Common Used Functions");
                }                                                            
            }                    
            else
            {
                configuration.configure(CUF_HIBERNATE);
                log.warn("Ustawiono domyslny dialekt dla Postgres. Moze to spowodowac niepoprawne dzialanie biblioteki Common Used Functions");
            }
            
            // This is set after configure, so the built factory takes its connections from the
            // DataSourceFactory data source.
            configuration.getProperties().put("hibernate.connection.datasource", DataSourceFactory.getDataSource());
            sessionFactory = configuration.buildSessionFactory();
            log.info("Stworzono konfiguracje Hibernate dla biblioteki Common Used Functions z pliku "+CUF_HIBERNATE);
            
        }catch (Exception e) {
            log.error(e.getMessage(),e);
        }finally{
            // The stream is closed before the jar it came from; both are null when the file was
            // read from a directory or the classpath.
            try{
                if(is != null)
                {
                    is.close();
                }
                if(jarFile != null)
                {
                    jarFile.close();
                }  
            }catch (Exception e) {
                log.error(e.getMessage(),e);
            }
        }
    }

    /**
     * Builds the factory first when none exists; returns null if that build fails.
     */
    public static synchronized SessionFactory getSessionFactory() {
        log.trace("************* getSessionFactory() **************");
        try{
            if(sessionFactory == null)
            {
                rebuildSessionFactory();
            }            
        }catch (Exception e) {
            log.error(e.getMessage(),e);
        }
        
        return sessionFactory;
    }

    /**
     * Reuses this thread's session while it is open; otherwise it opens a new one with
     * openSession, which the caller must release through closeSession. When no factory can be
     * built, null is stored and returned. Any Throwable is logged, and the session found so far is
     * returned.
     */
    public static synchronized Session getSession() throws HibernateException {
        log.trace("************* getSession() **************");
        Session session = null;
        try{
            session = (Session) threadLocal.get();
            if (session == null || !session.isOpen()) {
                if (sessionFactory == null) {
                    rebuildSessionFactory();
                }
                if(sessionFactory != null)
                {
                    session = sessionFactory.openSession();
                }
                else
                {
                    session = null;
                }
                
                threadLocal.set(session);
            }
        }catch (Throwable e) {
            log.error(e.getMessage(),e);
        }
        return session;
    }

    /**
     * Not synchronized, as it touches only the calling thread's entry. The entry is cleared before
     * close, so even if close fails, the next getSession opens a fresh session.
     */
    public static void closeSession() throws HibernateException {
        log.trace("************* closeSession() **************");
        try{
            Session session = (Session) threadLocal.get();
            threadLocal.set(null);        
            if (session != null) {
                session.close();
            }            
        }catch (Exception e) {
            log.error(e.getMessage(),e);
        }
    }
    
    /**
     * Replaces the text of the first property named dialect, compared ignoring case, under the
     * first session-factory element, and returns the same Document. With no such property, the
     * document comes back unchanged. A missing session-factory element, or a property with no
     * child node, throws inside the try; the error is logged and the document is still returned.
     */
    private static Document setDialectInHibernate(Document hibernateFile, String dialectProperty)
    {
        String dialectPropertyName = "dialect";
        try{
            NodeList sessionFactoryList = hibernateFile.getElementsByTagName("session-factory");
            Node oneSessionFactory = sessionFactoryList.item(0);
            Element sessionFactoryElem = (Element) oneSessionFactory;
            NodeList propetryList = sessionFactoryElem.getElementsByTagName("property");                
            
            for (int i = 0; i < propetryList.getLength(); i++) 
            {               
                Element propertyElem = (Element) propetryList.item(i);
                String propertyName = propertyElem.getAttribute("name");
                if(propertyName.equalsIgnoreCase(dialectPropertyName))
                {      
                    NodeList propertyValue = propertyElem.getChildNodes();
                    propertyValue.item(0).setNodeValue(dialectProperty);   
                    break;
                }
            }                   
        }catch (Exception e) {
             log.error(e.getMessage(),e);
        }
        return hibernateFile;
    }
}
