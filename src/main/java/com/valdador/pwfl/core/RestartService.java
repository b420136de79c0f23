package com.valdador.pwfl.core;

import org.springframework.stereotype.Service;

/**
 * Restarts the program after a change that only takes effect on start (a new database
 * connection). The servlet containers that run the program here (Jetty from Maven, a plain
 * Tomcat) give a web application no way to restart itself, so restart is not supported and the
 * caller tells the user to restart by hand.
 */
@Service
public class RestartService {

    public boolean isRestartSupported() {
        return false;
    }

    public void restart() {
        throw new UnsupportedOperationException("Restart is not supported by this servlet container; restart the program by hand");
    }
}
