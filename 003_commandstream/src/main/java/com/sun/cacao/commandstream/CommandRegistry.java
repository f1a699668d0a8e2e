package com.sun.cacao.commandstream;

import com.sun.cacao.commandstream.impl.Registry;

/**
 * Entry point for modules registering their commands in the command stream.
 */
public class CommandRegistry {

    /**
     * Register the specified command.
     *
     * @param domainName the name of the domain.
     * @param commandName the name of the command
     * @param com the Command instance.
     *
     * @exception Exception the command is already registered.
     */
    public static void registerCommand(String domainName, String commandName,
                                       Command com)
        throws Exception {
        Registry.getInstance().register(domainName, commandName, com);
    }

    /**
     * Unregister the specified command.
     *
     * @param domainName the name of the domain.
     * @param commandName the name of the command
     *
     * @exception Exception the command is not registered.
     */
    public static void unregisterCommand(String domainName, String commandName)
        throws Exception {
        Registry.getInstance().unregister(domainName, commandName);
    }
}
