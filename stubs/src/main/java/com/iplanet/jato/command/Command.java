/*
 * Stand-in for the outside web framework's Command (com.iplanet.jato),
 * which is not served: an action the framework runs for a request.
 */
package com.iplanet.jato.command;

public interface Command {
    void execute(CommandEvent event) throws CommandException;
}
