package com.sun.cacao.agent.auth;

import com.sun.jdmk.security.sasl.AuthenticateCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.AuthorizeCallback;

/**
 * The Callback handler for the SASL authentication used
 * by the Cacao daemon.
 */
public class CacaoCallbackHandler
                     implements CallbackHandler {


    /**
     * The separator character between the various parts  of an
     * authenticationID composed of multiple components
     */
    public final static String SEPARATOR = "\001";

    /**
     * Logger for this package
     */
    private static Logger logger =
	Logger.getLogger("com.sun.cacao.agent.auth");

    /**
     * Process the callbacks. For an AuthenticateCallback the matching
     * Mechanism parses the credentials and the resulting CallbackInfo
     * is stored in a thread local; a SecurityException raised by the
     * Mechanism is kept in the CallbackInfo rather than thrown.
     * An AuthorizeCallback is always authorized.
     * The password array obtained from the AuthenticateCallback is
     * cleared.
     *
     * @param callbacks an array of Callbacks
     * @throws IOException
     * @throws UnsupportedCallbackException
     */
    public void handle(Callback[] callbacks)
    throws IOException, UnsupportedCallbackException {
	CallbackInfo callbackInfo;

        for (int i = 0; i < callbacks.length; i++) {
            if (callbacks[i] instanceof AuthenticateCallback) {
                AuthenticateCallback authnCb =
                    (AuthenticateCallback) callbacks[i];

                String authenticationID = authnCb.getAuthenticationID();
		// The password is copied into a String before the callback's array is blanked, so the copy
		// stays usable for parsing.
		char passwd[] = authnCb.getPassword();
		String password = (passwd == null) ? null : new String(passwd);
		for (int j = 0; passwd != null && j < passwd.length; j++)
		    passwd[j] = ' ';
		passwd = null;
		// Authentication is cleared first, so an exception thrown before the end of this branch
		// leaves the callback unauthenticated.
		authnCb.setAuthenticated(false);

		callbackInfo = null;

                if (authenticationID == null || password == null) {
		    SecurityException se = new SecurityException("username " +
						     "or password is null");
		    callbackInfo = new CallbackInfo(null, false);
		    callbackInfo.setSecurityException(se);
		} else {
		    /*
		     * A single-part authentication identity that names no
		     * mechanism is handled by the user mechanism.
		     */
		    String[] authPieces = toArray(authenticationID, SEPARATOR);
		    String[] passwdPieces = toArray(password, SEPARATOR);
		    Mechanism mechanism = (authPieces.length == 0) ? null :
			(Mechanism)mechanisms.get(authPieces[0]);
		    // A bare name that is not a mechanism's is treated as a user login. For example,
		    // "<name>" becomes {"com.sun.cacao.user", "<name>"}.
		    if (authPieces.length == 1 && mechanism == null) {
			mechanism = (Mechanism)
			    mechanisms.get("com.sun.cacao.user");
			authPieces = new String[] {
				    "com.sun.cacao.user", authPieces[0] };
		    }

		    if (mechanism != null) {
			try {
			    callbackInfo = mechanism.parse(
				authenticationID, password,
				authPieces, passwdPieces);
			} catch (SecurityException se) {
			    // A parse failure is kept rather than thrown, and the mechanism's assertion flag
			    // is recorded with it.
			    callbackInfo = new CallbackInfo(null,
				    mechanism.isIdentityAsserted());
			    callbackInfo.setSecurityException(se);
			}

			// This is only logged and does not change the result.
			if (mechanism.isIdentityAsserted() !=
						callbackInfo.isIdentityAsserted())
			    logger.info("Inconsistency between Mechanism and " +
					"CallbackInfo: Mechanism identity assertion is " +
					mechanism.isIdentityAsserted() +
					" and CallbackInfo identity assertion is " +
					callbackInfo.isIdentityAsserted());
		    } else {
			logger.log(Level.FINE, "Unrecognised mechanism: {0}",
				   (authPieces.length == 0) ? "" : authPieces[0]);
			SecurityException se = new SecurityException("unrecognised " +
						    "mechanism: " + ((authPieces.length == 0) ? "" : authPieces[0]));
			callbackInfo = new CallbackInfo(null, false);
			callbackInfo.setSecurityException(se);
		    }
		}
                callbackInfo.setAuthenticationId(authenticationID);
		// The SASL step always succeeds here. Acceptance or rejection must be read from the
		// SecurityException, if any, in the CallbackInfo.
		authnCb.setAuthenticated(true);
		// This overwrites the result of any earlier authentication on this thread.
		setThreadLocalCallbackInfo(callbackInfo);
	    } else if (callbacks[i] instanceof AuthorizeCallback) {
                AuthorizeCallback authzCb =
                    (AuthorizeCallback) callbacks[i];
                // The requested authorization ID is accepted unchanged.
                authzCb.setAuthorizedID(authzCb.getAuthorizationID());
                authzCb.setAuthorized(true);
	    } else {
		throw new UnsupportedCallbackException(callbacks[i]);
            }
        }
    }

    /**
     * This thread local object stores the CallbackInfo object produced
     * by the last authentication on this thread.
     */
    private static ThreadLocal threadLocal = new ThreadLocal();

    public static CallbackInfo getThreadLocalCallbackInfo() {
	return (CallbackInfo)threadLocal.get();
    }

    public static void setThreadLocalCallbackInfo(CallbackInfo callbackInfo) {
	threadLocal.set(callbackInfo);
    }

    /**
     * The container for all cacao Mechanisms
     */
    private static Map mechanisms = new HashMap();

    /**
     * This returns the live map from mechanism name to Mechanism. Registering a mechanism means
     * putting it here.
     */
    public static Map getMechanisms() {
	return mechanisms;
    }

     /**
      * Utility to convert a string into an array of strings
      */
     private String[] toArray(String in, String separator) {
	ArrayList arr = new ArrayList();
	// Each character of separator acts as a delimiter and empty tokens are dropped. An empty input
	// gives an empty array.
	StringTokenizer tok = new StringTokenizer(in, separator);
	while (tok.hasMoreTokens())
	    arr.add(tok.nextToken());

	return (String[])arr.toArray(new String[0]);
     }
}
