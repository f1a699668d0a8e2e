/*
 * Implements invoke: parse splits its words into an MBean name, an operation name and the
 * remaining argument strings. doExecute looks up the MBean's operations and takes the first one
 * whose name and parameter count match. It converts each string to that operation's declared
 * parameter type, invokes the operation and writes the result, unless the return type is void.
 */
package com.sun.cacao.commandstream.builtin;

import com.sun.cacao.commandstream.builtin.impl.BaseCommand;
import com.sun.cacao.commandstream.builtin.impl.BuiltInUtils;
import com.sun.cacao.commandstream.impl.CommandStreamUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * <code>invoke &lt;objectName&gt; &lt;operation&gt; [argument...]</code>: invoke
 * an MBean operation, the arguments converted to the types of the first
 * operation of that name and argument count, and write its result.
 */
public class Invoke extends BaseCommand {

    /**
     * Constructor.
     *
     * @param mbs the MBeanServer on which the command interacts.
     */
    public Invoke(MBeanServer mbs) {
        super(mbs);
    }

    protected Map parse(String[] args) throws Exception {
        if (args.length < 2) {
            throw new Exception(CommandStreamUtils.getMessage(
                "arguments.total.min.wrong", "2", "" + args.length));
        }
        Map mapArgs = new HashMap();
        mapArgs.put("name", ObjectName.getInstance(args[0]));
        mapArgs.put("operation", args[1]);
        // With exactly two words, from equals length, so params is an empty array and only
        // zero-argument operations can match.
        mapArgs.put("params", Arrays.copyOfRange(args, 2, args.length));
        return mapArgs;
    }

    protected int doExecute(Map arguments, InputStream in, OutputStream out,
                            OutputStream err, Map env)
        throws Exception {
        MBeanServer mbs = getMBeanServer();
        ObjectName name = (ObjectName) arguments.get("name");
        String operation = (String) arguments.get("operation");
        String[] params = (String[]) arguments.get("params");
        MBeanOperationInfo[] infos = mbs.getMBeanInfo(name).getOperations();

        // Overloads that have the same name and count but different types are not told apart; only
        // the first one in getOperations order is used.
        for (int i = 0; i < infos.length; i++) {
            MBeanParameterInfo[] sig = infos[i].getSignature();

            if (infos[i].getName().equals(operation)
                && (sig.length == params.length)) {
                Object[] values = new Object[sig.length];
                String[] types = new String[sig.length];

                for (int j = 0; j < sig.length; j++) {
                    types[j] = sig[j].getType();
                    // Each string is converted with the MBean's own class loader, so parameter
                    // types known only to that MBean can still be resolved.
                    values[j] = BuiltInUtils.string2object(params[j], types[j],
                        mbs.getClassLoaderFor(name));
                }
                Object result = mbs.invoke(name, operation, values, types);

                // A void operation writes nothing, so the answer holds only the "~!0" status line.
                if (!"void".equals(infos[i].getReturnType())) {
                    CommandStreamUtils.writeEncoded(out,
                        BuiltInUtils.object2string(result));
                }
                return 0;
            }
        }
        // Reached only when no operation matches both the name and the count; the message gives
        // both values.
        throw new Exception(CommandStreamUtils.getMessage(
            "operation.not.found", operation, "" + params.length));
    }
}
