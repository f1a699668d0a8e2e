/*
 * Stand-in for the outside web framework's CommandException (com.iplanet.jato),
 * which is not served: the failure a command reports to the framework.
 */
package com.iplanet.jato.command;

public class CommandException extends Exception {
    public CommandException(String message) {
        super(message);
    }
}
