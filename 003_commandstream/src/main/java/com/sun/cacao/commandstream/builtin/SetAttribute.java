/*
 * Implements setAttribute: parse checks for exactly three words and makes the first into an
 * ObjectName. doExecute finds the attribute's declared type in the MBean's metadata, converts the
 * value string to that type and sets the attribute.
 */
package com.sun.cacao.commandstream.builtin;

import com.sun.cacao.commandstream.builtin.impl.BaseCommand;
import com.sun.cacao.commandstream.builtin.impl.BuiltInUtils;
import com.sun.cacao.commandstream.impl.CommandStreamUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * <code>setAttribute &lt;objectName&gt; &lt;attribute&gt; &lt;value&gt;</code>:
 * set an MBean attribute; the value is converted to the attribute type.
 */
public class SetAttribute extends BaseCommand {

    /**
     * Constructor.
     *
     * @param mbs the MBeanServer on which the command interacts.
     */
    public SetAttribute(MBeanServer mbs) {
        super(mbs);
    }

    protected Map parse(String[] args) throws Exception {
        if (args.length != 3) {
            throw new Exception(CommandStreamUtils.getMessage(
                "arguments.total.exact.wrong", "3", "" + args.length));
        }
        Map mapArgs = new HashMap();
        mapArgs.put("name", ObjectName.getInstance(args[0]));
        mapArgs.put("attribute", args[1]);
        mapArgs.put("value", args[2]);
        return mapArgs;
    }

    protected int doExecute(Map arguments, InputStream in, OutputStream out,
                            OutputStream err, Map env)
        throws Exception {
        MBeanServer mbs = getMBeanServer();
        ObjectName name = (ObjectName) arguments.get("name");
        String attribute = (String) arguments.get("attribute");
        // The metadata is read only to learn the attribute's type, because the value arrives as a
        // string and must be converted before setAttribute can accept it.
        MBeanAttributeInfo[] infos = mbs.getMBeanInfo(name).getAttributes();

        for (int i = 0; i < infos.length; i++) {
            // Names are matched with String.equals, so the match is exact and case-sensitive; the
            // first matching attribute is used.
            if (infos[i].getName().equals(attribute)) {
                // Conversion uses the MBean's class loader, so attribute types that only that
                // MBean can load still resolve.
                mbs.setAttribute(name, new Attribute(attribute,
                    BuiltInUtils.string2object(
                        (String) arguments.get("value"), infos[i].getType(),
                        mbs.getClassLoaderFor(name))));
                return 0;
            }
        }
        // If no attribute has that name, the command fails here, before setAttribute is ever
        // called.
        throw new AttributeNotFoundException(attribute);
    }
}
