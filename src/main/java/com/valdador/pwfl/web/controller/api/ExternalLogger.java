/*
 * Takes log entries posted as JSON to /logger/error, /warn, /info, /debug or /trace and writes
 * each LoggerInfo's toString() through one SLF4J logger at the level named by the path.
 */
package com.valdador.pwfl.web.controller.api;

import com.valdador.pwfl.web.dto.LoggerInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/logger", produces = MediaType.APPLICATION_JSON_VALUE)
public class ExternalLogger {
    /**
     * The logger takes this class's name, so the level set for it decides whether debug and trace
     * entries appear.
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Every handler returns nothing and only logs. A body that cannot be read as a LoggerInfo
     * makes Spring reject the request before the method runs.
     */
    @RequestMapping(value = "/error", method = RequestMethod.POST)
    public @ResponseBody void error(@RequestBody LoggerInfo loggerInfo) {
        logger.error(loggerInfo.toString());
    }

    @RequestMapping(value = "/warn", method = RequestMethod.POST)
    public @ResponseBody void warn(@RequestBody LoggerInfo loggerInfo) {
        logger.warn(loggerInfo.toString());
    }

    @RequestMapping(value = "/info", method = RequestMethod.POST)
    public @ResponseBody void info(@RequestBody LoggerInfo loggerInfo) {
        logger.info(loggerInfo.toString());
    }

    @RequestMapping(value = "/debug", method = RequestMethod.POST)
    public @ResponseBody void debug(@RequestBody LoggerInfo loggerInfo) {
        // toString() runs before the call, so it costs the same even when debug output is switched
        // off.
        logger.debug(loggerInfo.toString());
    }

    @RequestMapping(value = "/trace", method = RequestMethod.POST)
    public @ResponseBody void trace(@RequestBody LoggerInfo loggerInfo) {
        logger.trace(loggerInfo.toString());
    }
}
