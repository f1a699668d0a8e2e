package com.sun.cacao.commandstream.impl.authentication;

import com.sun.cacao.agent.auth.CacaoCallbackHandler;
import com.sun.jdmk.security.sasl.Provider;

import java.security.Security;

import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

/**
 * Makes the SASL PLAIN servers that log command-stream clients in; the
 * login is decided by {@link CacaoCallbackHandler}.
 */
public class SaslPlainAuthenticatorFactory {

    /**
     * Constructor: installs the provider of the PLAIN server side.
     */
    public SaslPlainAuthenticatorFactory() {
        Security.addProvider(new Provider());
    }

    /**
     * @return a new PLAIN server, good for one login.
     */
    public SaslServer createSaslServer() throws SaslException {
        return Sasl.createSaslServer("PLAIN", "csa", null, null,
                                     new CacaoCallbackHandler());
    }
}
