package com.sun.cacao.common.instrum;

/**
 * Management interface of the statistics of a connector or adaptor: those of its operations,
 * its open connections and its connection and authentication failures.
 */
public interface InstrumForwarderStatsMBean extends InstrumStatsMBean {

    /**
     * @return the open connections, or null when there is none
     */
    Object[] getConnections();

    int getConnectionsCount();

    int getFailedConnectionsCount();

    int getAuthenticationFailureCount();
}
