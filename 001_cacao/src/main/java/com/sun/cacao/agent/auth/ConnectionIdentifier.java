package com.sun.cacao.agent.auth;

/**
 * Names the connection a request came from; kept as a public credential of
 * the connection's Subject and written in audit records.
 */
public class ConnectionIdentifier {

    private final String name;

    public ConnectionIdentifier(String name) {
	this.name = name;
    }

    public String getName() {
	return name;
    }

    public String toString() {
	return name;
    }
}
