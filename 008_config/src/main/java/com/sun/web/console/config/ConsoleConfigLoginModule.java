package com.sun.web.console.config;

/**
 * A JAAS login module entry of a login service.
 */
public interface ConsoleConfigLoginModule {

    public String getServiceName();

    public int getServiceOrder();

    public void setServiceOrder(int serviceOrder);

    public String getClassName();

    /**
     * @return the JAAS control flag: required, requisite, sufficient or optional
     */
    public String getControlFlag();

    /**
     * @return the option names, or null when no option was ever set
     */
    public String[] getOptionNames();

    public String getOption(String key);

    public void setOption(String key, String value);
}
