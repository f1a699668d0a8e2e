package com.sun.management.services.common;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Checked exception of the console services. Its message is a key: it is looked up in the
 * bundle named by {@link #getBundleName()} and formatted with the arguments added. When there
 * is no bundle or no such entry, the message is the key followed by the arguments.
 */
public class ConsoleException extends Exception {

    private final List args = new ArrayList();

    public ConsoleException(String key) {
        super(key);
    }

    public ConsoleException(String key, String[] args) {
        super(key);
        if (args != null) {
            this.args.addAll(Arrays.asList(args));
        }
    }

    public ConsoleException(String key, Throwable cause) {
        super(key, cause);
    }

    public ConsoleException(String key, String[] args, Throwable cause) {
        this(key, args);
        initCause(cause);
    }

    /**
     * Adds the next message argument ({0}, {1}, ... in the order added).
     */
    public void addArg(String arg) {
        args.add(arg);
    }

    /**
     * @return the base name of the bundle holding the message keys, or null for none.
     */
    protected String getBundleName() {
        return null;
    }

    /**
     * @return the class loader the bundle is loaded with.
     */
    protected ClassLoader getResourceClassLoader() {
        return getClass().getClassLoader();
    }

    public String getMessage() {
        String key = super.getMessage();
        String bundle = getBundleName();
        if (key != null && bundle != null) {
            try {
                String text = ResourceBundle.getBundle(bundle, Locale.getDefault(),
                        getResourceClassLoader()).getString(key);
                return MessageFormat.format(text, args.toArray());
            } catch (MissingResourceException e) {
                // no such bundle or entry: key and arguments below
            }
        }
        StringBuilder b = new StringBuilder(String.valueOf(key).trim());
        for (int i = 0; i < args.size(); i++) {
            String arg = (String) args.get(i);
            if (arg != null) {
                b.append(' ').append(arg);
            }
        }
        return b.toString();
    }
}
