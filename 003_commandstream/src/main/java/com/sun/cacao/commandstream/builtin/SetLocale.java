/*
 * Implements setLocale: parse turns its single word into a Locale, and doExecute makes that locale
 * the session's locale.
 */
package com.sun.cacao.commandstream.builtin;

import com.sun.cacao.commandstream.builtin.impl.BaseCommand;
import com.sun.cacao.commandstream.impl.CommandStreamUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * <code>setLocale &lt;locale&gt;</code>: set the locale of the session, e.g.
 * <code>fr_FR</code>.
 */
public class SetLocale extends BaseCommand {

    protected Map parse(String[] args) throws Exception {
        if (args.length != 1) {
            throw new Exception(CommandStreamUtils.getMessage(
                "arguments.total.exact.wrong", "1", "" + args.length));
        }
        Map mapArgs = new HashMap();
        // Underscores are replaced with hyphens so the argument reads as a language tag; for
        // example "fr_FR" becomes "fr-FR", giving French (France). forLanguageTag does not throw
        // on an ill-formed tag, so any single word passes this step.
        mapArgs.put("locale",
                    Locale.forLanguageTag(args[0].replace('_', '-')));
        return mapArgs;
    }

    protected int doExecute(Map arguments, InputStream in, OutputStream out,
                            OutputStream err, Map env)
        throws Exception {
        // The adaptor's execute method saves and restores the session locale around each run, so a
        // locale given there lasts only for that one call.
        CommandStreamUtils.setSessionLocale((Locale) arguments.get("locale"));
        return 0;
    }
}
