/*
 * Implements the exit command: parse accepts no arguments, and doExecute marks the session
 * environment so that the adaptor's session loop ends after this request.
 */
package com.sun.cacao.commandstream.builtin;

import com.sun.cacao.commandstream.builtin.impl.BaseCommand;
import com.sun.cacao.commandstream.impl.CommandStreamUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * <code>exit</code>: close the session.
 */
public class ExitCommand extends BaseCommand {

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
        // The session loop checks EXIT only after writing this command's status, so the client
        // still receives "~!0" before the connection closes.
        env.put(CommandStreamUtils.EXIT, Boolean.TRUE);
        return 0;
    }
}
