package com.sun.cacao.agent.auth;

/**
 * A login credential kept in a Subject: the encoded authentication
 * identity as public credential, the encoded secret as private one.
 */
public class Credential {

    private final String value;

    public Credential(String value) {
	this.value = value;
    }

    public String getValue() {
	return value;
    }
}
