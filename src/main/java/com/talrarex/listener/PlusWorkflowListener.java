/*
 * Starts and stops the workflow web application and hands HTTP session events to SessionManager.
 * Startup reads the configuration from the home directory and sets up the environment and log4j.
 * It then builds the Shark properties in one of two ways: from the home directory, with its own
 * connection pool and possibly an embedded database, or the legacy way, with a JNDI DataSource and
 * the Shark_Conf file. With those properties it runs the system upgrade and configures Shark, then
 * starts the Spring context, PlusWorkflow and the startup hooks, in that order. The embedded
 * database sits in a static field so that shutdown can stop it after Spring is closed.
 */
package com.talrarex.listener;

import com.google.common.base.Preconditions;
import com.talrarex.util.PlusWorkflow;
import com.talrarex.util.SessionManager;
import com.valdador.pwfl.config.Config;
import com.valdador.pwfl.config.DatabaseConfig;
import com.valdador.pwfl.config.Environment;
import com.valdador.pwfl.config.HomeDirectory;
import com.valdador.pwfl.core.PlusworkflowStartupHook;
import com.valdador.pwfl.database.ConnectionPoolFactory;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.database.embedded.EmbeddedDatabase;
import com.valdador.pwfl.database.shark.SharkDatabaseProperties;
import com.valdador.pwfl.hook.HookRegistry;
import com.valdador.pwfl.upgrade.SystemUpgrader;
import com.valdador.pwfl.util.SpringContext;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;
import javax.sql.DataSource;

import lombok.SneakyThrows;

import org.enhydra.shark.Shark;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.util.SystemPropertyUtils;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;
import org.springframework.web.util.Log4jWebConfigurer;

/**
 * Listener aplikacji. Zostaje uruchomiony razem ze startem aplikacji PlusWorkflow. Odpowiada tak¿e za
 * organizowanie i obs³ugê sesji.
 *
 */
public class PlusWorkflowListener implements ServletContextListener, HttpSessionListener {
    private static final Logger log = LoggerFactory.getLogger(PlusWorkflowListener.class);

    /**
     * Set only by getDatabaseConfig when no connection name is configured, so it stays empty in
     * legacy mode.
     */
    public static Optional<EmbeddedDatabase> embeddedDatabase = Optional.empty();
    /**
     * Carries the Config into the Spring context it creates.
     */
    private final PlusWorkflowContextLoader contextLoader = new PlusWorkflowContextLoader();

    @Override
    public void contextInitialized(ServletContextEvent event) {
        try {
            ServletContext servletContext = event.getServletContext();
            // load config file
            Config config = Config.read(HomeDirectory.resolve(servletContext));
            // set environment
            Environment.setupEnvironment(config);

            // setup log4j
            Log4jWebConfigurer.initLogging(event.getServletContext());

            // initialize shark = plusworkflow
            Properties sharkConfig = config.getHomeDirectory().isExplicitlySet() ? setupHomeDir(servletContext, config)
                    : setupLegacy(servletContext);

            // The upgrader receives the final Shark properties and runs before Shark is configured
            // with the same properties.
            SystemUpgrader.setSharkConf(sharkConfig);
            SystemUpgrader upgrader = new SystemUpgrader();
            upgrader.upgrade();
            Shark.configure(sharkConfig);

            // Spring
            contextLoader.init(config, servletContext);

            // run PlusWorkflow
            PlusWorkflow.configure(event.getServletContext());

            HookRegistry hr = SpringContext.getBean(HookRegistry.class);
            hr.invoke(PlusworkflowStartupHook.class).startup();
        } catch (RuntimeException e) {
            log.error("", e);
            throw e;
        } catch (Exception e) {
            log.error("", e);
            throw new RuntimeException(e);
        } catch (Error e) {
            log.error("", e);
            throw e;
        }
    }

    @SneakyThrows
    private Properties setupLegacy(ServletContext servletContext) {
        // setup DataSource from JNDI
        DataSourceFactory.bindDataSource(getLegacyDataSource().get());

        // load PlusWorkflow settings
        String sharkConfPath = servletContext.getInitParameter("Shark_Conf");
        File sharkConf = new File(sharkConfPath);
        // A relative Shark_Conf is resolved against the web application root, e.g.
        // "conf/Shark.conf" becomes getRealPath("/conf/Shark.conf").
        if (!sharkConf.isAbsolute()) {
            sharkConf = new File(servletContext.getRealPath("/" + sharkConfPath));
        }
        Properties sharkConfProps = PropertiesLoaderUtils.loadProperties(new FileSystemResource(sharkConf));
        overwriteSharkRootDirProp(sharkConf, sharkConfProps);
        return sharkConfProps;
    }

    @SneakyThrows
    private Properties setupHomeDir(ServletContext servletContext, Config config) {
        // Mixing the two modes is refused: checkState throws IllegalStateException while the
        // legacy init parameter or the JNDI resource is still present.
        Preconditions.checkState(servletContext.getInitParameter("Shark_Conf") == null,
                "Init parameter [Shark_Conf] defined in web.xml should be removed when using home-directory based configuration");
        Preconditions.checkState(!getLegacyDataSource().isPresent(),
                "Resource [PlusWorkflowResource] defined in context.xml and web.xml should be removed when using home-directory based configuration");

        // setup DataSource from config
        DatabaseConfig dbConfig = getDatabaseConfig(config);
        DataSource dataSource = ConnectionPoolFactory.create(dbConfig);
        DataSourceFactory.bindDataSource(dataSource);

        // setup PlusWorkflow settings
        Properties sharkConf = PropertiesLoaderUtils.loadAllProperties("config-defaults/PlusWorkflow.conf");
        // overwrite properties from config defined in non-default file
        Path plusworkflowConf = config.getHomeDirectory().path("config/PlusWorkflow.conf");
        if (Files.exists(plusworkflowConf)) {
            log.info("Found [config/PlusWorkflow.conf] - overwriting shark properties");
            PropertiesLoaderUtils.fillProperties(sharkConf, new FileSystemResource(plusworkflowConf.toFile()));
        }

        SharkDatabaseProperties.init(sharkConf, dbConfig);
        // Each value has ${...} placeholders replaced from system properties. A placeholder that
        // cannot be resolved makes resolvePlaceholders throw IllegalArgumentException.
        sharkConf.replaceAll((key, value) -> SystemPropertyUtils.resolvePlaceholders((String)value));

        // RootDirectoryPath becomes the home directory's config folder, whether or not the
        // override file exists.
        overwriteSharkRootDirProp(plusworkflowConf.toFile(), sharkConf);
        return sharkConf;
    }

    private void overwriteSharkRootDirProp(File sharkConf, Properties sharkProperties) {
        try {
            // getCanonicalPath can fail with IOException, in which case the absolute path is used
            // instead.
            sharkProperties.put("RootDirectoryPath", sharkConf.getParentFile().getCanonicalPath());
        } catch (Exception ex) {
            sharkProperties.put("RootDirectoryPath", sharkConf.getParentFile().getAbsolutePath());
        }
    }

    private DatabaseConfig getDatabaseConfig(Config config) {
        DatabaseConfig databaseConfig = config.getDatabaseProperties().getConfig();
        // With no connection name, the embedded database is started in the home directory and its
        // connection replaces the configured one.
        if (databaseConfig.connection().getName() == null) {
            EmbeddedDatabase embedded = new EmbeddedDatabase(config.getHomeDirectory());
            embeddedDatabase = Optional.of(embedded);
            return databaseConfig.withConnection(embedded.start());
        } else {
            return databaseConfig;
        }
    }

    private Optional<DataSource> getLegacyDataSource() throws NamingException {
        try {
            InitialContext initialContext = new InitialContext();
            return Optional.of((DataSource)initialContext.lookup("java:comp/env/PlusWorkflowResource"));
        } catch (NameNotFoundException e) {
            return Optional.empty();
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {

        // Teardown runs workflow first, then Spring, then the embedded database both may still
        // use. Logging is shut down last so the earlier steps can still log.
        PlusWorkflow.shutdown();
        contextLoader.closeWebApplicationContext(event.getServletContext());
        embeddedDatabase.ifPresent(EmbeddedDatabase::stop);
        Log4jWebConfigurer.shutdownLogging(event.getServletContext());
    }

    /**
     * The session lifecycle is passed on to SessionManager unchanged.
     */
    public void sessionCreated(HttpSessionEvent event) {
        SessionManager.onCreate(event);
    }
    public void sessionDestroyed(HttpSessionEvent event) {
        SessionManager.onDestroy(event);
    }

    /**
     * initWebApplicationContext calls createWebApplicationContext, and the anonymous context reads
     * config when its bean definitions are loaded. init therefore has to set the field before that
     * call.
     */
    private static class PlusWorkflowContextLoader extends ContextLoader {
        Config config;

        WebApplicationContext init(Config config, ServletContext servletContext) {
            this.config = config;
            return initWebApplicationContext(servletContext);
        }

        @Override
        protected WebApplicationContext createWebApplicationContext(ServletContext sc) {
            XmlWebApplicationContext applicationContext = new XmlWebApplicationContext() {
                @Override
                protected void loadBeanDefinitions(DefaultListableBeanFactory beanFactory)
                        throws BeansException, IOException {
                    super.loadBeanDefinitions(beanFactory);
                    // Registered after the XML definitions, so the Config is available as the bean
                    // "plusworkflowConfig". HomeDirectory can then be injected by type even though
                    // it is not a bean.
                    beanFactory.registerSingleton("plusworkflowConfig", config);
                    beanFactory.registerResolvableDependency(HomeDirectory.class, config.getHomeDirectory());
                }

            };
            return applicationContext;
        }
    }

}
