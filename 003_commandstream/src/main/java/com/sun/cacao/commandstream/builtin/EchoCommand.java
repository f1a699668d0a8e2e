/*
 * Implements the echo command: parse joins all the words it is given into one text under the key
 * "text", and doExecute writes that text to the output and always returns status 0.
 */
package com.sun.cacao.commandstream.builtin;

import com.sun.cacao.commandstream.builtin.impl.BaseCommand;
import com.sun.cacao.commandstream.impl.CommandStreamUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * <code>echo [text...]</code>: write its arguments on the output.
 */
public class EchoCommand extends BaseCommand {

    protected Map parse(String[] args) throws Exception {
        Map mapArgs = new HashMap();
        // Words are joined with single spaces, so {"a", "b"} gives "a b"; with no words the text
        // is the empty string.
        mapArgs.put("text", String.join(" ", args));
        return mapArgs;
    }

    protected int doExecute(Map arguments, InputStream in, OutputStream out,
                            OutputStream err, Map env)
        throws Exception {
        CommandStreamUtils.writeEncoded(out, (String) arguments.get("text"));
        return 0;
    }
}
