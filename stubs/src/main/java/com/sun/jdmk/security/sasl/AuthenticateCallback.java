// Stand-in for the original maker's JMX toolkit SASL callback
// (com.sun.jdmk.security.sasl.AuthenticateCallback); no published build of it is used.
package com.sun.jdmk.security.sasl;

import javax.security.auth.callback.Callback;

/**
 * Asks the server's callback handler to check an authentication identity
 * and its password; the handler answers with {@link #setAuthenticated}.
 */
public class AuthenticateCallback implements Callback {

    private final String authenticationID;
    private char[] password;
    private boolean authenticated;

    public AuthenticateCallback(String authenticationID, char[] password) {
        this.authenticationID = authenticationID;
        this.password = password.clone();
    }

    public String getAuthenticationID() {
        return authenticationID;
    }

    /** @return the password array itself, which the handler may blank */
    public char[] getPassword() {
        return password;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }
}
