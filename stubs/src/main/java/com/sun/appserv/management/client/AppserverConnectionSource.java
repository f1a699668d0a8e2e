/*
 * Stand-in for the application server admin API class of the same name. Instead of a JMX
 * connection to a running server it opens the in-memory domain kept for host:port in this JVM
 * (see InMemoryDomain); only the members the console calls.
 */
package com.sun.appserv.management.client;

import com.sun.appserv.management.DomainRoot;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXConnector;

public class AppserverConnectionSource {
    private static final Map<String, InMemoryDomain> DOMAINS = new HashMap<>();

    private final String host;
    private final int port;
    private final String user;
    private final String password;
    private final TLSParams tls;
    private InMemoryDomain domain;

    /**
     * @param protocol the connector protocol (only one is known here)
     * @param env extra connector settings, not used here
     */
    public AppserverConnectionSource(String protocol, String host, int port, String user,
            String password, TLSParams tls, Map env) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
        this.tls = tls;
    }

    /**
     * Opens the domain. The first connection to host:port sets its admin user and password; a
     * later one with other credentials is refused, as is a port below 1.
     */
    public JMXConnector getJMXConnector(boolean forceNew) throws IOException {
        if (domain == null || forceNew) {
            if (port < 1) {
                throw new IOException("connection refused: " + host + ":" + port);
            }
            if (user == null || user.isEmpty() || password == null || password.isEmpty()) {
                throw new SecurityException("authentication failed: no user or password");
            }
            if (tls != null) {
                tls.getTrustManager().getAcceptedIssuers();
            }
            InMemoryDomain d;
            synchronized (DOMAINS) {
                d = DOMAINS.computeIfAbsent(host + ":" + port,
                    k -> new InMemoryDomain(user, password));
            }
            if (!d.user.equals(user) || !d.password.equals(password)) {
                throw new SecurityException("authentication failed for " + user);
            }
            d.connector.connect();
            domain = d;
        }
        return domain.connector;
    }

    public DomainRoot getDomainRoot() throws IOException {
        getJMXConnector(false);
        return domain.root;
    }
}
