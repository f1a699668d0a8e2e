package com.sun.web.ui.bean;

/**
 * Backing bean of the help window: the HTTP port and the path prefix of the
 * JSF pages under which the help pages are reached.
 */
public class HelpBackingBean {
    private int httpPort = -1;
    private String jspPath = null;

    public void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }

    public void setJspPath(String jspPath) {
        this.jspPath = jspPath;
    }
}
