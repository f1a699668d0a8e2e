/*
 * Stand-in for the outside web framework's CommandEvent (com.iplanet.jato),
 * which is not served: hands a command the request it runs for.
 */
package com.iplanet.jato.command;

import com.iplanet.jato.RequestContext;

public class CommandEvent {
    private final RequestContext requestContext;

    public CommandEvent(RequestContext requestContext) {
        this.requestContext = requestContext;
    }

    public RequestContext getRequestContext() {
        return requestContext;
    }
}
