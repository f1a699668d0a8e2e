package com.sun.management.services.session;

import javax.servlet.http.HttpSession;

/**
 * Ends console sessions.
 */
public final class SessionTimeoutManager {

    private static final SessionTimeoutManager INSTANCE = new SessionTimeoutManager();

    private SessionTimeoutManager() {
    }

    public static SessionTimeoutManager getInstance() {
        return INSTANCE;
    }

    /**
     * Logs the session out by invalidating it. A null or already invalidated session is left as
     * it is.
     */
    public void logout(HttpSession session) {
        if (session != null) {
            try {
                session.invalidate();
            } catch (IllegalStateException e) {
                // already invalidated
            }
        }
    }
}
