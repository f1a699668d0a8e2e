/*
 * Describes one web application of the container as settable properties; the Tomcat service fills
 * them from context descriptors when listing and reads them back to write a descriptor when
 * deploying.
 */
package com.sun.web.console.config;

/**
 * A web application deployed in the console container.
 */
public interface ConsoleConfigWebModule {

    /**
     * The Tomcat service strips one leading slash from this value and uses the rest as the
     * descriptor's file name.
     */
    public String getContextPathName();

    public void setContextPathName(String contextPathName);

    public String getAppName();

    public void setAppName(String name);

    public String getLocation();

    public void setLocation(String location);

    public boolean isEnabled();

    public void setEnabled(boolean isEnabled);

    public boolean isDefault();

    public void setDefault(boolean dflt);

    public boolean isSystem();

    public void setSystem(boolean isSystem);

    public int getDebugLevel();

    public void setDebugLevel(int debugFlag);

    public long getTimestamp();

    public void setTimestamp(long timeStamp);
}
