package com.sun.web.console.config;

/**
 * A virtual server of the console container.
 */
public interface ConsoleConfigVirtualServer {

    public String getVirtualServerID();

    /**
     * @return the listener names, comma separated
     */
    public String getHTTPListenerNames();

    public String[] getVirtualServerHosts();

    public String getVirtualServerState();

    public String getDocRoot();

    public String getAccessLog();
}
