package com.sun.cacao.commandstream.impl;

import com.sun.cacao.commandstream.Command;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The commands known to the command stream, keyed
 * <code>domain:name</code> in registration order.
 */
public class Registry {

    private static final Registry instance = new Registry();

    private final Map commands = new LinkedHashMap();

    /**
     * @return the registry of the process.
     */
    public static Registry getInstance() {
        return instance;
    }

    /**
     * Register a command.
     *
     * @exception Exception the name is already registered in the domain.
     */
    public synchronized void register(String domain, String name, Command com)
        throws Exception {
        if (commands.containsKey(domain + ":" + name)) {
            throw new Exception(CommandStreamUtils.getMessage(
                "command.already.registered", domain, name));
        }
        commands.put(domain + ":" + name, com);
    }

    /**
     * Unregister a command.
     *
     * @exception Exception the name is not registered in the domain.
     */
    public synchronized void unregister(String domain, String name)
        throws Exception {
        if (commands.remove(domain + ":" + name) == null) {
            throw new Exception(CommandStreamUtils.getMessage(
                "command.not.registered", domain, name));
        }
    }

    /**
     * Find a command by <code>domain:name</code>, or by name alone, in which
     * case the first domain registering that name wins.
     *
     * @return the command, or null if none has that name.
     */
    public synchronized Command getCommand(String name) {
        boolean qualified = name.indexOf(':') >= 0;
        for (Iterator i = commands.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            String key = (String) e.getKey();
            if (qualified ? key.equals(name) : key.endsWith(":" + name)) {
                return (Command) e.getValue();
            }
        }
        return null;
    }
}
