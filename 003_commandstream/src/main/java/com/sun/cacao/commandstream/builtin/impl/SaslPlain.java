package com.sun.cacao.commandstream.builtin.impl;

import com.sun.cacao.agent.auth.CacaoCallbackHandler;
import com.sun.cacao.commandstream.impl.CommandStreamUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.security.sasl.SaslServer;

/**
 * Authenticate using the server SASL client.
 */
public class SaslPlain extends BaseCommand {

    /**
     * Name of argument for Authorization ID.
     */
    private static final String AUTHORIZATION_ID = "authzid";

    /**
     * Name of argument for Authentication ID.
     */
    private static final String AUTHENTICATION_ID = "authcid";

    /**
     * Separator for SASL response.
     */
    private static final String SEPARATOR = "\u0000";

    /**
     * End of password marker.
     */
    private static final char END_OF_PASSWORD = '\n';

    /**
     * The <code>SaslServer</code> instance associated to the command stream.
     */
    private SaslServer saslServer = null;

    /**
     * Constructor.
     */
    public SaslPlain(SaslServer saslServer) {
        super();

        this.saslServer = saslServer;
    }

    /**
     * Parse the arguments passed to the command.
     *
     * @param args value arguments.
     *
     * @return a <code>Map</code> value.
     *
     * @exception Exception The specified arguments are invalid, missing...
     */
    protected Map parse(String[] args)
        throws Exception {

        Map mapArgs = new HashMap();
        int argNb = (args == null) ? 0 : args.length;

        // At least the <authcid> argument must be provided
        // A maximum of 2 arguments can be provided.
        if ((argNb < 1) || (argNb > 2)) {
            throw new Exception(CommandStreamUtils.getMessage("arguments.total.exact.wrong", "1 or 2", "" + argNb));
        }

        // Case of <authcid> only or <authzid> <authcid>
        if (argNb == 1) {
            // <authcid>
            mapArgs.put(AUTHENTICATION_ID, args[0]);
        } else {
            // <authzid> <authcid>
            mapArgs.put(AUTHORIZATION_ID, args[0]);
            mapArgs.put(AUTHENTICATION_ID, args[1]);
        }

        return mapArgs;
    }

    /**
     * Execute the command.
     *
     * @param arguments the arguments passed to the command.
     * @param in the input stream.
     * @param out the output stream.
     * @param err the error stream.
     * @param env the command environment
     *
     * @return an <code>int</code> value  which is the exist status of the
     *         command.
     *
     * @exception Exception The command failed to execute.
     */
    protected int doExecute(Map arguments, InputStream in, OutputStream out,
                            OutputStream err, Map env)
        throws Exception {

        try {
            // Arguments
            String strAuthzid = (String)arguments.get(AUTHORIZATION_ID);
            String strAuthcid = (String)arguments.get(AUTHENTICATION_ID);

            // Password
            String strPassword = CommandStreamUtils.readEncoded(in, END_OF_PASSWORD);

            // The password cannot be null.
            if (strPassword == null) {
                strPassword = "";
            }

            String chlg = SEPARATOR + strAuthcid + SEPARATOR + strPassword;

            if (strAuthzid != null) {
                chlg = strAuthzid + chlg;
            }

            saslServer.evaluateResponse(chlg.getBytes());

            // The handler lets every SASL step succeed and keeps a refusal
            // in the CallbackInfo, so that is where the login is decided.
            SecurityException refusal = CacaoCallbackHandler
                .getThreadLocalCallbackInfo().getSecurityException();
            if (refusal != null) {
                throw refusal;
            }
        } catch (Exception e) {
            // store the failure in the CallbackHandler
            CacaoCallbackHandler.getThreadLocalCallbackInfo().setSecurityException(
                new SecurityException(e.getMessage()));

            return 1;
        }

        return 0;
    }
}
