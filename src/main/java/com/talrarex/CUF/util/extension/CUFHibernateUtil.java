/*
 * Builds a Hibernate SessionFactory for this library from CUFHibernate.cfg.xml and hands out one
 * Session per thread from it. Before configuring, it writes the dialect reported by HibernateUtil
 * into the file's dialect property. The factory is built lazily by getSessionFactory or getSession
 * while the static field is null, and initSessionFactory closes and clears it so the next call
 * rebuilds. The file is read from the class path root of an unpacked class folder or from the jar
 * holding this class; in the jar case the edited XML goes through a temporary file. Sessions stay
 * in a ThreadLocal until closeSession removes and closes them.
 */
package com.talrarex.CUF.util.extension;

import com.talrarex.database.hibernate.HibernateUtil;
import com.valdador.plugin.framework.util.XmlUtils;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.util.TempFile;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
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

public class CUFHibernateUtil
{
   public static Logger log = Logger.getLogger(CUFHibernateUtil.class);

   /**
    * Used both as the file name looked up beside the classes or inside the jar, and as the class
    * path resource for every fallback configure(String) call.
    */
   private static String CUF_HIBERNATE = "CUFHibernate.cfg.xml";

   /**
    * A fresh Configuration is made on every rebuild, so configure starts from a clean state.
    */
   private static Configuration configuration = new Configuration();
   /**
    * Shared by all threads; it is null until a build succeeds and again after initSessionFactory
    * clears it.
    */
   private static SessionFactory sessionFactory;
   /**
    * Holds the current thread's Session; getSession sets it and closeSession clears it.
    */
   private static final ThreadLocal threadLocal = new ThreadLocal();

   private CUFHibernateUtil()
   {

   }

   /**
    * The field is nulled before the old factory is closed, so even if close throws, the next
    * request still builds a fresh factory; errors are only logged.
    */
   public synchronized static void initSessionFactory()
   {
      log.trace("************* initSessionFactory() **************");
      try
      {
         // Closes and clears the factory; the next getSessionFactory or getSession call with a
         // cleared factory builds a new one.
         SessionFactory oldFactory = sessionFactory;
         sessionFactory = null;
         if (oldFactory != null)
         {
            oldFactory.close();
         }
      }
      catch (Exception e)
      {
         log.error(e.getMessage(), e);
      }
   }

   /**
    * With a dialect and a code source path, it edits the dialect and then configures from the
    * edited DOM (class folder) or from a temp file (jar); every other case configures straight
    * from the class path resource with the dialect unedited. Any exception is logged and leaves
    * sessionFactory unset, so callers get null after a failed build.
    */
   private static void rebuildSessionFactory()
   {
      log.trace("************* rebuildSessionFactory() **************");
      configuration = new Configuration(); // each build reads the file anew: read twice, its mappings would stand twice
      InputStream is = null;
      JarFile jarFile = null;
      String xmlContent = "";
      Document xmlFile = null;
      try
      {
         String dialectProperty = "";
         // A null dialect skips all file editing and falls to the plain class path configuration
         // at the end.
         Dialect dialect = HibernateUtil.getDialect();

         if (dialect != null)
         {
            // This text is what gets written into the config's dialect property.
            dialectProperty = dialect.toString();

            // The code source location is the jar holding this class or, when run from unpacked
            // classes, a class folder; toURI().getPath() decodes escapes such as %20.
            String sJarFilePath = (CUFHibernateUtil.class).getProtectionDomain().getCodeSource().getLocation().toURI().getPath();

            if (sJarFilePath != null)
            {
               // Only an all-lower or all-upper .jar suffix counts as a jar; a path ending in .Jar
               // takes the folder branch.
               if (!sJarFilePath.endsWith(".jar") && !(sJarFilePath.endsWith(".JAR")))
               {
                  //jesli uruchamiam w trybie developerskim

                  String filePath = "";
                  // The path is cut before the package folder so the file is read from the class
                  // path root, e.g. "/x/classes/com/talrarex/..." becomes "/x/classes/".
                  int pos = sJarFilePath.lastIndexOf("com/talrarex");
                  if (pos != -1)
                  {
                     sJarFilePath = sJarFilePath.substring(0, pos);

                     log.info("Poczatkowa sciezka do pliku hibernate biblioteki Common Used Functions: " + sJarFilePath);

                     // Adds a separator only when it is missing, e.g. "/x/classes" becomes
                     // "/x/classes/CUFHibernate.cfg.xml".
                     if (sJarFilePath.endsWith("/"))
                     {
                        filePath = sJarFilePath + CUF_HIBERNATE;
                     }
                     else
                     {
                        filePath = sJarFilePath + "/" + CUF_HIBERNATE;
                     }

                     //pobieramy zawartosc pliku hibernate ze sciezki filePath i tworzymy obiekt xmlFile
                     xmlContent = CUFTools.convertXMLFileToStringFromFilePath(filePath);
                     xmlFile = CUFTools.convertStringToXMLFile(xmlContent);

                     // A null document falls back to the class path resource with no dialect edit.
                     if (xmlFile != null)
                     {
                        //w xmlFile w elemencie property o kluczu dialect nalezy wstawic wartosc dialectProperty
                        xmlFile = setDialectInHibernate(xmlFile, dialectProperty);
                        // configure(Document) reads the edited DOM directly, so this branch writes
                        // no file.
                        configuration.configure(xmlFile);

                        log.info("Ustawiono dialekt na " + dialectProperty);
                     }
                     else
                     {
                        configuration.configure(CUF_HIBERNATE);
                        log.warn(
                              "Ustawiono domyslny dialekt dla Postgres. Moze to spowodowac niepoprawne dzialanie biblioteki Common Used Functions");
                     }
                  }
                  else
                  {
                     configuration.configure(CUF_HIBERNATE);
                     log.warn(
                           "Ustawiono domyslny dialekt dla Postgres. Moze to spowodowac niepoprawne dzialanie biblioteki Common Used Functions");
                  }
               }
               else
               {

                  log.info("Poczatkowa sciezka do pliku hibernate biblioteki Common Used Functions: " + sJarFilePath);

                  //jesli uruchamiam z pliku jar

                  jarFile = new JarFile(sJarFilePath);
                  JarEntry jarEntry = jarFile.getJarEntry(CUF_HIBERNATE);
                  is = jarFile.getInputStream(jarEntry);

                  //pobieramy zawartosc pliku hibernate z pliku jar i tworzymy obiekt xmlFile
                  xmlContent = CUFTools.convertXMLFileToStringFromInputStream(is);
                  xmlFile = CUFTools.convertStringToXMLFile(xmlContent);

                  if (xmlFile != null)
                  {
                     //w xmlFile w elemencie property o kluczu dialect nalezy wstawic wartosc dialectProperty
                     xmlFile = setDialectInHibernate(xmlFile, dialectProperty);

                     //zapisujemy obiekt xmlFile do tempFile
                     TempFile tempFile = null;
                     try
                     {
                        // The edited DOM is serialized with a plain transform into a temp file,
                        // because configuration here is given a File.
                        tempFile = new TempFile();
                        Source source = new DOMSource(xmlFile);
                        // The stream is closed by try-with-resources before configure reads the
                        // file, so all written bytes are in place.
                        try (FileOutputStream fos = new FileOutputStream(tempFile.getFile()))
                        {
                           Result result = new StreamResult(fos);
                           Transformer xformer = XmlUtils.createSecureTransformerFactory().newTransformer();
                           xformer.transform(source, result);
                        }

                        //Konfigurujemy hibernate z pliku tempFile
                        configuration.configure(tempFile.getFile());
                     }
                     finally
                     {
                        // The temp file is removed whether configure succeeds or throws;
                        // deleteQuietly ignores a failed delete.
                        if (tempFile != null)
                        {
                           FileUtils.deleteQuietly(tempFile.getFile());
                        }
                     }

                     log.info("Ustawiono dialekt na " + dialectProperty);
                  }
                  else
                  {
                     configuration.configure(CUF_HIBERNATE);
                     log.warn(
                           "Ustawiono domyslny dialekt dla Postgres. Moze to spowodowac niepoprawne dzialanie biblioteki Common Used Functions");
                  }
               }
            }
            else
            {
               configuration.configure(CUF_HIBERNATE);
               log.warn(
                     "Ustawiono domyslny dialekt dla Postgres. Moze to spowodowac niepoprawne dzialanie biblioteki Common Used Functions");
            }
         }
         else
         {
            configuration.configure(CUF_HIBERNATE);
            log.warn(
                  "Ustawiono domyslny dialekt dla Postgres. Moze to spowodowac niepoprawne dzialanie biblioteki Common Used Functions");
         }

         // This is set after configure, so this entry replaces any datasource value the XML
         // carried.
         configuration.getProperties().put("hibernate.connection.datasource", DataSourceFactory.getDataSource());

         // A failure here is caught below, leaving sessionFactory null.
         sessionFactory = configuration.buildSessionFactory();

         log.info(
               "Stworzono konfiguracje Hibernate dla biblioteki Common Used Functions z pliku " + CUF_HIBERNATE);
      }
      catch (Exception ex)
      {
         log.error(ex.getMessage(), ex);
      }
      finally
      {
         // The jar stream and the jar are closed here because the jar branch may leave them open
         // on failure.
         try
         {
            if (is != null)
            {
               is.close();
            }
            if (jarFile != null)
            {
               jarFile.close();
            }
         }
         catch (Exception ex)
         {
            log.error(ex.getMessage(), ex);
         }
      }
   }

   public synchronized static SessionFactory getSessionFactory()
   {
      log.trace("************* getSessionFactory() **************");
      try
      {
         // Builds only when the field is cleared; a failed build is logged inside
         // rebuildSessionFactory and null is returned.
         if (sessionFactory == null)
         {
            rebuildSessionFactory();
         }
      }
      catch (Exception ex)
      {
         log.error(ex.getMessage(), ex);
      }

      return sessionFactory;
   }

   /**
    * Returns the thread's open Session and opens a new one when the stored one is missing or
    * closed. If no factory can be built, it stores and returns null, so each later call tries
    * again. Any Throwable is logged and whatever session was found so far is returned. Being
    * synchronized, all threads' calls run one at a time, though each thread keeps its own session.
    */
   public synchronized static Session getSession() throws HibernateException
   {
      log.trace("************* getSession() **************");
      Session session = null;
      try
      {
         session = (Session) threadLocal.get();

         if (session == null || !session.isOpen())
         {

            if (sessionFactory == null)
            {
               rebuildSessionFactory();
            }

            if (sessionFactory != null)
            {
               session = sessionFactory.openSession();
            }
            else
            {
               session = null;
            }

            threadLocal.set(session);
         }

      }
      catch (Throwable ex)
      {
         log.error(ex.getMessage(), ex);
      }

      return session;
   }

   /**
    * The ThreadLocal is cleared before close, so the thread's slot is empty even if close throws,
    * and the next getSession opens a new session.
    */
   public static void closeSession() throws HibernateException
   {
      log.trace("************* closeSession() **************");
      try
      {
         Session session = (Session) threadLocal.get();
         threadLocal.set(null);

         if (session != null)
         {
            session.close();
         }
      }
      catch (Exception ex)
      {
         log.error(ex.getMessage(), ex);
      }
   }

   /**
    * Replaces the text of the first property named "dialect" (any case) in the first
    * session-factory element and returns the same document. With no session-factory element, no
    * dialect property, or a property with no child node, the document comes back unedited, after a
    * logged exception in the first and last cases.
    */
   private static Document setDialectInHibernate(Document hibernateFile, String dialectProperty)
   {
      String dialectPropertyName = "dialect";
      try
      {
         NodeList sessionFactoryList = hibernateFile.getElementsByTagName("session-factory");
         Node oneSessionFactory = sessionFactoryList.item(0);
         Element sessionFactoryElem = (Element) oneSessionFactory;

         NodeList propetryList = sessionFactoryElem.getElementsByTagName("property");
         for (int i = 0; i < propetryList.getLength(); i++)
         {
            Element propertyElem = (Element) propetryList.item(i);
            String propertyName = propertyElem.getAttribute("name");
            if (propertyName.equalsIgnoreCase(dialectPropertyName))
            {
               NodeList propertyValue = propertyElem.getChildNodes();
               // For <property name="dialect">X</property> the first child is the text node X,
               // which is overwritten.
               propertyValue.item(0).setNodeValue(dialectProperty);
               return hibernateFile;
            }
         }
      }
      catch (Exception ex)
      {
         log.error(ex.getMessage(), ex);
      }

      return hibernateFile;
   }
}
