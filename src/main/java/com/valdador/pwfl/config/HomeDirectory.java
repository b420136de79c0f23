package com.valdador.pwfl.config;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.ServletContext;

import org.apache.commons.lang3.StringUtils;

/**
 * The program's home directory. It is named by the system property {@value #PROPERTY}, the
 * servlet context init parameter of the same name or the environment variable {@value #ENV};
 * when none names it, the web application's root stands in for it and the listener runs in
 * legacy mode (JNDI data source, Shark_Conf init parameter).
 */
public class HomeDirectory {

    public static final String PROPERTY = "plusworkflow.home";

    public static final String ENV = "PLUSWORKFLOW_HOME";

    private final Path path;

    private final boolean explicitlySet;

    public HomeDirectory(Path path, boolean explicitlySet) {
        this.path = path.toAbsolutePath().normalize();
        this.explicitlySet = explicitlySet;
    }

    public static HomeDirectory resolve(ServletContext servletContext) {
        String dir = System.getProperty(PROPERTY);
        if (StringUtils.isBlank(dir)) {
            dir = servletContext.getInitParameter(PROPERTY);
        }
        if (StringUtils.isBlank(dir)) {
            dir = System.getenv(ENV);
        }
        if (StringUtils.isNotBlank(dir)) {
            return new HomeDirectory(Paths.get(dir), true);
        }
        String webRoot = servletContext.getRealPath("/");
        return new HomeDirectory(Paths.get(webRoot != null ? webRoot : new File(".").getAbsolutePath()), false);
    }

    public boolean isExplicitlySet() {
        return explicitlySet;
    }

    public Path getPath() {
        return path;
    }

    /** A path inside the home directory, e.g. {@code path("config/PlusWorkflow.conf")}. */
    public Path path(String relative) {
        return path.resolve(relative);
    }

    @Override
    public String toString() {
        return path.toString();
    }
}
