package com.sun.cacao.agent;

/**
 * Receives the MBean server calls made on the MBeans of one domain that
 * are served by virtual MBean interceptors rather than registered MBeans.
 *
 * @see DispatchInterceptor#getDomainDispatcher(String)
 */
public interface DomainDispatcher {

    /**
     * @return the domain whose calls this dispatcher receives
     */
    String getDomain();
}
