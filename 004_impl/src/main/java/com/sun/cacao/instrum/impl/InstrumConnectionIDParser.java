package com.sun.cacao.instrum.impl;

/**
 * Splits the connection ids of one kind of connector into the client's host and port.
 */
public abstract class InstrumConnectionIDParser {

    /**
     * @param cnx a connection id, as the connector gives it in its connection notifications
     * @return the client described by the id
     */
    public abstract InstrumConnectionClientDesc parse(String cnx);
}
