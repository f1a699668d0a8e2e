/*
 * A JATO command that logs the user out through ConsoleLogout, using the request and response from
 * the event's RequestContext.
 */
package com.sun.web.common;

import com.iplanet.jato.RequestContext;
import com.iplanet.jato.command.Command;
import com.iplanet.jato.command.CommandEvent;
import com.iplanet.jato.command.CommandException;
import com.sun.management.services.common.ConsoleException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class LogoutCommand
    implements Command
{
    public void execute(CommandEvent event)
	throws CommandException
    {
	RequestContext context = event.getRequestContext();
	HttpServletRequest req = context.getRequest();
	HttpServletResponse resp = context.getResponse();

        ConsoleLogout cl = new ConsoleLogout();

        try {
	    cl.logout(req, resp);
	} catch (ConsoleException ex) {
	    CommandException ce = new CommandException("Could not logout of the console");
	    ce.initCause(ex);
	    throw ce;
	}
    }
}
