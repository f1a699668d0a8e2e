package com.sun.web.console.config;

/**
 * An HTTP listener of the console container.
 */
public interface ConsoleConfigHttpListener {

    public String getListenerID();

    public String getListenerPort();

    public String getAcceptorThreadCount();

    public boolean isListenerEnabled();

    public boolean isListenerSecure();

    public String getDefaultVirtualServerName();
}
