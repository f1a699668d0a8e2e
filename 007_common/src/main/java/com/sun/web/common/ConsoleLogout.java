package com.sun.web.common;

import com.sun.management.services.common.ConsoleException;
import com.sun.management.services.common.Debug;
import com.sun.management.services.session.SessionTimeoutManager;

import java.io.IOException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Class to handle logging a user out of a console session.
 *
 */
public final class ConsoleLogout {

    /**
     * Processes the logout.
     */
    public void logout(HttpServletRequest request, HttpServletResponse response) throws ConsoleException {

        // get the existing web container level session, if any
        HttpSession webContainerSession = request.getSession(false);

        // Let the session timeout manager log out the session.
        SessionTimeoutManager tm = SessionTimeoutManager.getInstance();
        // getSession(false) does not create a session, so this may be null when the request
        // carries none. It is passed to the manager unchanged.
        tm.logout(webContainerSession);

        // Clear out the response buffer
        response.reset();

        // Get the login URL.
        String requestURI = request.getRequestURI();
        StringBuffer requestURL =
            new StringBuffer(requestURI.length() + 256);
        requestURL.append("/console/jsp/login/BeginLogin.jsp");
        requestURL.append("?").append("ConsoleLogout=").append("true");

        // The cookie is added after response.reset(), which would otherwise discard this header.
        // Max age 0 tells the browser to delete tokenID, and the path "/" must match the path it
        // was issued with.
        Cookie cookie = new Cookie("tokenID", "");
        cookie.setPath("/");
        cookie.setMaxAge(0); // specifies the cookie to be deleted
        response.addCookie(cookie);

        try {
            // encodeRedirectURL may append the session ID when cookies are not in use.
            response.sendRedirect(response.encodeRedirectURL(requestURL.toString()));
        } catch (IOException ioException) {
            Debug.trace1("IOException thrown during log out execution");
            // The IOException is wrapped so callers only handle ConsoleException.
            throw new ConsoleException("Cannot redirect to login page", ioException);
        }
    }
}
