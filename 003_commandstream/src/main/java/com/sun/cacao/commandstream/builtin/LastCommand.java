/*
 * Implements the last command: parse rejects any argument, and doExecute writes the exit status of
 * the session's previous request.
 */
package com.sun.cacao.commandstream.builtin;

import com.sun.cacao.commandstream.builtin.impl.BaseCommand;
import com.sun.cacao.commandstream.impl.CommandStreamUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * <code>last</code>: write the exit status of the previous command of the
 * session.
 */
public class LastCommand extends BaseCommand {

    protected Map parse(String[] args) throws Exception {
        if (args.length != 0) {
            throw new Exception(CommandStreamUtils.getMessage(
                "arguments.total.exact.wrong", "0", "" + args.length));
        }
        return new HashMap();
    }

    protected int doExecute(Map arguments, InputStream in, OutputStream out,
                            OutputStream err, Map env)
        throws Exception {
        // serve stores LAST_STATUS only after each command returns, so the value read here belongs
        // to the earlier request. On a session's first request, or through the adaptor's execute
        // method, which passes a new empty map, the value is null and "0" is written.
        Object status = env.get(CommandStreamUtils.LAST_STATUS);
        CommandStreamUtils.writeEncoded(out, (status == null) ? "0"
                                        : status.toString());
        return 0;
    }
}
