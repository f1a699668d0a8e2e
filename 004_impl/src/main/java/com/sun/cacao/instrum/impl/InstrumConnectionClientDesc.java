package com.sun.cacao.instrum.impl;

/**
 * Client side of a connection, as a connection id parser found it.
 */
public class InstrumConnectionClientDesc {

    private String host = "";

    private String port = "";

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }
}
