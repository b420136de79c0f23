package com.talrarex.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;

import org.apache.log4j.Logger;

/**
 * Keeps the program's live HTTP sessions (PlusWorkflowListener reports each created and destroyed
 * session). A session belongs to the user whose name is in its {@value #USERNAME} attribute, set at
 * login.
 */
public class SessionManager {

    private static final Logger log = Logger.getLogger(SessionManager.class);

    public static final String USERNAME = "username";

    private static final Map<String, HttpSession> sessions = new ConcurrentHashMap<String, HttpSession>();

    public static void onCreate(HttpSessionEvent event) {
        HttpSession session = event.getSession();
        sessions.put(session.getId(), session);
    }

    public static void onDestroy(HttpSessionEvent event) {
        sessions.remove(event.getSession().getId());
    }

    /** The names of the users logged in now, each once. */
    public static Set<String> getLoggedUsers() {
        Set<String> users = new LinkedHashSet<String>();
        for (HttpSession session : sessions.values()) {
            String user = username(session);
            if (user != null) {
                users.add(user);
            }
        }
        return users;
    }

    public static boolean isLoggedIn(String username) {
        return username != null && !sessionsOf(username).isEmpty();
    }

    /** True when the session with that id is live and belongs to the user. */
    public static boolean hasActiveSessionWithId(String username, String sessionId) {
        HttpSession session = sessionId == null ? null : sessions.get(sessionId);
        return session != null && username != null && username.equals(username(session));
    }

    /**
     * Ends the user's sessions: all of them, or with {@code all} false only the one opened last.
     */
    public static void invalidateSession(String username, boolean all) {
        List<HttpSession> own = sessionsOf(username);
        if (!all && own.size() > 1) {
            HttpSession last = own.get(0);
            for (HttpSession s : own) {
                if (safeCreationTime(s) > safeCreationTime(last)) {
                    last = s;
                }
            }
            own = List.of(last);
        }
        for (HttpSession session : own) {
            sessions.remove(session.getId());
            try {
                session.invalidate();
            } catch (IllegalStateException alreadyInvalid) {
                log.debug("Session " + session.getId() + " was already invalid");
            }
        }
    }

    private static List<HttpSession> sessionsOf(String username) {
        List<HttpSession> own = new ArrayList<HttpSession>();
        for (HttpSession session : sessions.values()) {
            if (username != null && username.equals(username(session))) {
                own.add(session);
            }
        }
        return own;
    }

    private static long safeCreationTime(HttpSession s) {
        try {
            return s.getCreationTime();
        } catch (IllegalStateException e) {
            return Long.MIN_VALUE;
        }
    }

    private static String username(HttpSession session) {
        try {
            Object name = session.getAttribute(USERNAME);
            return name == null ? null : name.toString();
        } catch (IllegalStateException invalidated) {
            sessions.remove(session.getId());
            return null;
        }
    }
}
