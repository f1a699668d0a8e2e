/*
 * Implements setEncoding: parse requires one word, checks it against the available charsets and
 * normalises it, and doExecute makes it the session's encoding.
 */
package com.sun.cacao.commandstream.builtin;

import com.sun.cacao.commandstream.builtin.impl.BaseCommand;
import com.sun.cacao.commandstream.impl.CommandStreamUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * <code>setEncoding &lt;charset&gt;</code>: set the character encoding of
 * the session.
 */
public class SetEncoding extends BaseCommand {

    protected Map parse(String[] args) throws Exception {
        if (args.length != 1) {
            throw new Exception(CommandStreamUtils.getMessage(
                "arguments.total.exact.wrong", "1", "" + args.length));
        }
        Map mapArgs = new HashMap();
        // Charset.forName throws for an unknown or illegal name, so a bad charset is rejected in
        // parse. name() stores the canonical form, for example "utf8" becomes "UTF-8".
        mapArgs.put("encoding", Charset.forName(args[0]).name());
        return mapArgs;
    }

    protected int doExecute(Map arguments, InputStream in, OutputStream out,
                            OutputStream err, Map env)
        throws Exception {
        // The adaptor's execute method reads this setting through getSessionEncoding to decode the
        // command output.
        CommandStreamUtils.setSessionEncoding(
            (String) arguments.get("encoding"));
        return 0;
    }
}
