// Stand-in for the original maker's JMX toolkit SASL provider
// (com.sun.jdmk.security.sasl.Provider); no published build of it is used.
package com.sun.jdmk.security.sasl;

import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.SaslServer;
import javax.security.sasl.SaslServerFactory;

/**
 * Security provider offering the server side of the SASL PLAIN mechanism
 * (the JDK has only its client side). Once added with
 * <code>Security.addProvider(new Provider())</code>,
 * <code>Sasl.createSaslServer("PLAIN", ...)</code> returns a
 * {@link PlainServer}.
 */
public final class Provider extends java.security.Provider {

    private static final long serialVersionUID = 1L;

    public Provider() {
        super("PlainSaslServer", "1.0", "SASL PLAIN server mechanism");
        put("SaslServerFactory.PLAIN", Factory.class.getName());
    }

    /** Builds PLAIN servers around the caller's callback handler. */
    public static final class Factory implements SaslServerFactory {

        public SaslServer createSaslServer(String mechanism, String protocol,
                                           String serverName, Map props,
                                           CallbackHandler cbh) {
            return PlainServer.MECHANISM.equals(mechanism)
                ? new PlainServer(cbh) : null;
        }

        public String[] getMechanismNames(Map props) {
            return new String[] {PlainServer.MECHANISM};
        }
    }
}
