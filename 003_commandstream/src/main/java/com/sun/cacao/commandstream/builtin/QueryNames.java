package com.sun.cacao.commandstream.builtin;

import com.sun.cacao.commandstream.builtin.impl.BaseCommand;
import com.sun.cacao.commandstream.impl.CommandStreamUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * <code>queryNames [pattern]</code>: write the names of the MBeans matching
 * the pattern (all MBeans without one), one a line, sorted.
 */
public class QueryNames extends BaseCommand {

    /**
     * Constructor.
     *
     * @param mbs the MBeanServer on which the command interacts.
     */
    public QueryNames(MBeanServer mbs) {
        super(mbs);
    }

    protected Map parse(String[] args) throws Exception {
        if (args.length > 1) {
            throw new Exception(CommandStreamUtils.getMessage(
                "arguments.total.exact.wrong", "0 or 1", "" + args.length));
        }
        Map mapArgs = new HashMap();
        if (args.length == 1) {
            mapArgs.put("pattern", ObjectName.getInstance(args[0]));
        }
        return mapArgs;
    }

    protected int doExecute(Map arguments, InputStream in, OutputStream out,
                            OutputStream err, Map env)
        throws Exception {
        // sorted in ObjectName order
        for (Iterator i = new TreeSet(getMBeanServer().queryNames(
                 (ObjectName) arguments.get("pattern"), null)).iterator();
             i.hasNext();) {
            CommandStreamUtils.writeEncoded(out, i.next().toString());
        }
        return 0;
    }
}
