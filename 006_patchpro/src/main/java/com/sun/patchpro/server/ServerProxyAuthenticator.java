package com.sun.patchpro.server;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Answers a proxy server's login request with the configured proxy user and password, at most
 * MAX_ATTEMPTS times until resetRetryAttempts, so a wrong password does not loop. Requests from
 * the patch server itself get no answer here.
 */
public class ServerProxyAuthenticator extends Authenticator {

    private static final int MAX_ATTEMPTS = 3;

    private final String user;
    private final String password;
    private int attempts = 0;

    public ServerProxyAuthenticator(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public synchronized void resetRetryAttempts() {
        attempts = 0;
    }

    protected synchronized PasswordAuthentication getPasswordAuthentication() {
        if (getRequestorType() != RequestorType.PROXY || attempts >= MAX_ATTEMPTS) {
            return null;
        }
        attempts++;
        return new PasswordAuthentication(user, password.toCharArray());
    }
}
