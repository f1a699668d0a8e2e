/*
 * Implements getAttribute: parse checks that there are exactly two words and turns the first into
 * an ObjectName, and doExecute reads that attribute from the MBean server held by the base class
 * and writes its value as text.
 */
package com.sun.cacao.commandstream.builtin;

import com.sun.cacao.commandstream.builtin.impl.BaseCommand;
import com.sun.cacao.commandstream.builtin.impl.BuiltInUtils;
import com.sun.cacao.commandstream.impl.CommandStreamUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * <code>getAttribute &lt;objectName&gt; &lt;attribute&gt;</code>: write the
 * value of an MBean attribute.
 */
public class GetAttribute extends BaseCommand {

    /**
     * Constructor.
     *
     * @param mbs the MBeanServer on which the command interacts.
     */
    public GetAttribute(MBeanServer mbs) {
        super(mbs);
    }

    protected Map parse(String[] args) throws Exception {
        if (args.length != 2) {
            throw new Exception(CommandStreamUtils.getMessage(
                "arguments.total.exact.wrong", "2", "" + args.length));
        }
        Map mapArgs = new HashMap();
        // ObjectName.getInstance throws on a malformed name, so a bad name fails in parse, before
        // the MBean server is touched.
        mapArgs.put("name", ObjectName.getInstance(args[0]));
        mapArgs.put("attribute", args[1]);
        return mapArgs;
    }

    protected int doExecute(Map arguments, InputStream in, OutputStream out,
                            OutputStream err, Map env)
        throws Exception {
        // An unknown MBean or attribute throws here; the exception is passed on to the caller,
        // which reports it as a failure.
        Object value = getMBeanServer().getAttribute(
            (ObjectName) arguments.get("name"),
            (String) arguments.get("attribute"));
        // The value, of whatever type the attribute has, is turned into text before being written.
        CommandStreamUtils.writeEncoded(out, BuiltInUtils.object2string(value));
        return 0;
    }
}
