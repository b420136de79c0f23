/*
 * Tracks client activity through a heartbeat endpoint. ACTIVE beats store the current time in the
 * HTTP session. IDLE beats compare the time since the last ACTIVE beat with the session timeout.
 * When that timeout has passed, the session is invalidated and 401 is returned; otherwise the
 * reply is 204 with no body.
 */
package com.valdador.pwfl.web.controller.api;

import com.valdador.pwfl.web.util.SessionUtils;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(produces = MediaType.APPLICATION_JSON_VALUE)
public class HeartbeatController {

    /**
     * The status request parameter is required and bound by constant name.
     */
    enum Status {
        IDLE, ACTIVE
    }

    /**
     * The key is prefixed with the class name; the attribute holds a Long of epoch milliseconds
     * from the last ACTIVE beat.
     */
    private static final String LAST_HEARTBEAT_ATTR = HeartbeatController.class.getName() + ".LAST";

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @RequestMapping(value = "/heartbeat", method = RequestMethod.GET)
    public @ResponseBody
    ResponseEntity<Void> heartbeat(@RequestParam Status status, HttpSession session,
                                   HttpServletRequest request) {

        // IDLE beats never refresh the timestamp. If no ACTIVE beat was ever recorded, IDLE just
        // returns 204.
        if (status == Status.IDLE) {
            final Long last = (Long) session.getAttribute(LAST_HEARTBEAT_ATTR);
            if (last != null) {
                // The difference is in seconds to match getMaxInactiveInterval. A zero or negative
                // interval never expires.
                final long elapsed = (System.currentTimeMillis() - last) / 1000;
                // With a timeout of 1800 s, a gap of 1,800,500 ms gives 1800 and invalidates the
                // session. A gap of 1,799,999 ms truncates to 1799 and keeps it.
                if (session.getMaxInactiveInterval() > 0 && elapsed >= session.getMaxInactiveInterval()) {
                    // invalidate session and return unauthorized (401)
                    if (logger.isDebugEnabled()) {
                        logger.debug(
                                "User [{}] last heartbeat was send at [{}]. "
                                        + "Invalidating user session due to session timeout ({} [s])",
                                SessionUtils.getLoggedUserName(), new Date(last),
                                session.getMaxInactiveInterval());
                    }
                    session.invalidate();
                    // Marks the request as successful for auditing
                    request.setAttribute("auditSuccess", Boolean.TRUE);
                    // The client receives 401 once its session has been invalidated.
                    return new ResponseEntity<>(HttpStatus.UNAUTHORIZED);
                }
            }
        }
        else {
            // Any non-IDLE status, meaning ACTIVE, records the current time.
            session.setAttribute(LAST_HEARTBEAT_ATTR, System.currentTimeMillis());
        }
        return new ResponseEntity<Void>(HttpStatus.NO_CONTENT);
    }

}
