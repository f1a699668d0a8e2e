// Stand-in for the original maker's JMX toolkit SASL PLAIN server; no published build of it is used.
package com.sun.jdmk.security.sasl;

import java.nio.charset.StandardCharsets;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

/**
 * SASL PLAIN (RFC 4616) server: one response
 * <code>[authzid] NUL authcid NUL passwd</code>, checked by the callback
 * handler with an {@link AuthenticateCallback} and then an
 * {@link AuthorizeCallback}.
 */
public class PlainServer implements SaslServer {

    static final String MECHANISM = "PLAIN";

    private final CallbackHandler cbh;
    private boolean complete;
    private String authorizationID;

    public PlainServer(CallbackHandler cbh) {
        this.cbh = cbh;
    }

    public String getMechanismName() {
        return MECHANISM;
    }

    public byte[] evaluateResponse(byte[] response) throws SaslException {
        if (complete) {
            throw new SaslException("PLAIN authentication already completed");
        }
        String[] parts =
            new String(response, StandardCharsets.UTF_8).split("\u0000", -1);
        if (parts.length != 3 || parts[1].length() == 0) {
            throw new SaslException("Malformed PLAIN response");
        }
        String authzid = parts[0].length() == 0 ? parts[1] : parts[0];
        AuthenticateCallback authn =
            new AuthenticateCallback(parts[1], parts[2].toCharArray());
        AuthorizeCallback authz = new AuthorizeCallback(parts[1], authzid);
        try {
            cbh.handle(new Callback[] {authn});
            if (!authn.isAuthenticated()) {
                throw new SaslException("Authentication failed for " + parts[1]);
            }
            cbh.handle(new Callback[] {authz});
        } catch (SaslException e) {
            throw e;
        } catch (Exception e) {
            throw new SaslException("PLAIN callback failed", e);
        }
        if (!authz.isAuthorized()) {
            throw new SaslException(parts[1] + " may not act as " + authzid);
        }
        authorizationID = authz.getAuthorizedID() != null
            ? authz.getAuthorizedID() : authzid;
        complete = true;
        return null;
    }

    public boolean isComplete() {
        return complete;
    }

    public String getAuthorizationID() {
        checkComplete();
        return authorizationID;
    }

    public byte[] unwrap(byte[] incoming, int offset, int len) {
        checkComplete();
        throw new IllegalStateException("PLAIN has no security layer");
    }

    public byte[] wrap(byte[] outgoing, int offset, int len) {
        checkComplete();
        throw new IllegalStateException("PLAIN has no security layer");
    }

    public Object getNegotiatedProperty(String propName) {
        checkComplete();
        return null;
    }

    public void dispose() {
        authorizationID = null;
    }

    private void checkComplete() {
        if (!complete) {
            throw new IllegalStateException("PLAIN authentication not completed");
        }
    }
}
