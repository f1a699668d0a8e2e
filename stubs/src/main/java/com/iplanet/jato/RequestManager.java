/*
 * Stand-in for the outside web framework's RequestManager (com.iplanet.jato),
 * which is not served: keeps the request context of the request being
 * handled on the current thread. The host sets it while it serves a request.
 */
package com.iplanet.jato;

public class RequestManager {
    private static final ThreadLocal<RequestContext> CONTEXT =
        new ThreadLocal<RequestContext>();

    private RequestManager() {
    }

    /** Returns the current thread's request context, or null outside a request. */
    public static RequestContext getRequestContext() {
        return CONTEXT.get();
    }

    /** Sets the current thread's request context; null clears it. */
    public static void setRequestContext(RequestContext context) {
        if (context == null) {
            CONTEXT.remove();
        } else {
            CONTEXT.set(context);
        }
    }
}
