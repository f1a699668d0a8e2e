/*
 * Carries a message key to the ConsoleException base together with up to three string arguments, a
 * string array or a cause. It directs that base class to this package's resource bundle and class
 * loader for message lookup.
 */
package com.sun.web.console.config;

import com.sun.management.services.common.ConsoleException;

public class ConsoleConfigException extends ConsoleException {

    private static final String RESOURCE_BUNDLE
            = "com.sun.web.console.config.resources.Resources";

    public ConsoleConfigException(String key) {
        super(key);
    }

    /**
     * Each argument is added after the key in call order, so the first argument given is the first
     * one the message sees.
     */
    public ConsoleConfigException(String key, String arg) {
        super(key);
        addArg(arg);
    }

    public ConsoleConfigException(String key, String arg1, String arg2) {
        super(key);
        addArg(arg1);
        addArg(arg2);
    }

    public ConsoleConfigException(String key, String arg1, String arg2,
            String arg3) {
        super(key);
        addArg(arg1);
        addArg(arg2);
        addArg(arg3);
    }

    public ConsoleConfigException(String key, String[] args) {
        super(key, args);
    }

    public ConsoleConfigException(String key, Exception cause) {
        super(key, cause);
    }

    public ConsoleConfigException(String key, String[] args, Exception cause) {
        super(key, args, cause);
    }

    /**
     * Names the bundle that holds keys such as impl_err_03 to impl_err_05, which
     * ConsoleConfigFactory throws.
     */
    protected String getBundleName() {
        return RESOURCE_BUNDLE;
    }

    /**
     * The system class loader is used only if asking this class for its loader throws.
     */
    protected ClassLoader getResourceClassLoader() {
        try {
            return getClass().getClassLoader();
        } catch (Exception e) {
            return ClassLoader.getSystemClassLoader();
        }
    }
}
